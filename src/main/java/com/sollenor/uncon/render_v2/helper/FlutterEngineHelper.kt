package com.sollenor.uncon.render_v2.helper

import android.content.Context
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

object FlutterEngineHelper {
    /**
     * A new engine for each float window, running the float controls' entrypoint: each window
     * puts its own handler on its engine's channel, so windows can't share one.
     */
    fun getFloatEngine(context: Context): FlutterEngine {
        val engine = FlutterEngine(context)
        engine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                "mainvb"
            )
        )
        return engine
    }
}
