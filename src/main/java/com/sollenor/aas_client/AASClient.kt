package com.sollenor.aas_client

import io.flutter.embedding.engine.FlutterEngine
import java.util.Collections

/**
 * Keeps the Flutter engines of the float windows that it is given.
 */
object AASClient {
    private val flutterEngines = Collections.synchronizedList(mutableListOf<FlutterEngine>())

    fun addFlutterEngine(engine: FlutterEngine) {
        flutterEngines.add(engine)
    }
}
