/*
 * Android activity that hosts the Flutter app using FlutterActivity's default behavior unchanged.
 */
package com.sollenor.remote.scrcpy_client

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
