/*
 * Hosts the main Flutter screen and sets up the device around it. On creation it registers a
 * broadcast receiver for the open-controller action. It also opens the overlay-permission screen
 * when that permission is missing, and takes a Wi-Fi multicast lock; onDestroy unregisters the
 * receiver and releases the lock. When its Flutter engine is configured it opens the
 * "com.sollenor.remote/main" method channel, which notifyFlutterOpenController uses to pass a
 * serial, display and task id to Dart. It also starts a second engine at the "mainvb" entrypoint
 * and keeps it in FlutterEngineCache under "float_engine".
 */
package com.sollenor.remote;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Identifies the overlay-permission request made from onCreate.
     */
    private static final int REQUEST_CODE_DRAW_OVERLAY_PERMISSION = 1234;
    /**
     * The receiver's filter matches only this action.
     */
    static final String ACTION_OPEN_CONTROLLER = "com.sollenor.remote.OPEN_CONTROLLER";

    static final String TAG = "MainActivity";
    DisplayManager displayManager;
    SurfaceTexture surfaceTexture;
    WindowManager windowManager;
    /**
     * Held from acquire() until onDestroy; it stays null when onCreate returns early on the
     * RG-station2 model.
     */
    WifiManager.MulticastLock multicastLock;
    Map<Integer, VirtualDisplay> vds = new HashMap<>();
    /**
     * Assigned in configureFlutterEngine; notifyFlutterOpenController sends through it.
     */
    MethodChannel channel;
    OpenControllerBR openControllerBR;

    @Override
    public void onFlutterSurfaceViewCreated(FlutterSurfaceView flutterSurfaceView) {
        super.onFlutterSurfaceViewCreated(flutterSurfaceView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Sent by another program, so the receiver is exported.
        openControllerBR = new OpenControllerBR(this);
        // The receiver is given this activity, and onDestroy unregisters it.
        ContextCompat.registerReceiver(this, openControllerBR, new IntentFilter(ACTION_OPEN_CONTROLLER),
                ContextCompat.RECEIVER_EXPORTED);
        // Settings.canDrawOverlays exists only from API 23, and below that the overlay permission
        // is granted at install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                if (Build.MODEL.equals("RG-station2")) {
                    // On this device model the overlay permission is not requested and the multicast lock is skipped
                    return;
                }
                // The package URI opens the settings page for this app alone.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_DRAW_OVERLAY_PERMISSION);
            }
        }
        // Reached after the permission screen is launched too; startActivityForResult does not
        // wait, so the lock is taken before the user answers.
        acquire();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.sollenor.remote/main");
        cacheSoftDecodeVirtualButtonEngine();
    }

    void cacheSoftDecodeVirtualButtonEngine() {
        // A recreated activity keeps the engine already cached, which open float windows may use.
        if (FlutterEngineCache.getInstance().get("float_engine") != null) {
            return;
        }
        FlutterInjector flutterInjector = FlutterInjector.instance();
        FlutterLoader loader = flutterInjector.flutterLoader();
        // A separate engine that runs the Dart function "mainvb" from the same app bundle instead
        // of main, independent of this activity's engine.
        FlutterEngine flutterEngine = new FlutterEngine(this);
        DartExecutor.DartEntrypoint entrypoint =
                new DartExecutor.DartEntrypoint(
                        loader.findAppBundlePath(),
                        "mainvb");

        flutterEngine.getDartExecutor().executeDartEntrypoint(entrypoint);

        FlutterEngineCache.getInstance().put("float_engine", flutterEngine);
    }

    void notifyFlutterOpenController(String serial, String display, String taskId) {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("serial", serial);
        arguments.put("display", display);
        arguments.put("task_id", taskId);
        // No result callback is passed, so any reply or error from Dart is not seen here.
        channel.invokeMethod("open_controller", arguments);
    }

    public void checkIfCanDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Returns false without creating a lock when the Wi-Fi service is unavailable; onCreate
     * ignores the result. The multicast lock lets Wi-Fi deliver multicast packets that would
     * otherwise be filtered.
     */
    private boolean acquire() throws NullPointerException {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return false;
        }
        multicastLock = wifi.createMulticastLock("discovery");
        multicastLock.acquire();
        return true;
    }

    /**
     * Any RuntimeException gives false instead of escaping onDestroy. That includes the
     * NullPointerException when no lock was created and the exception release throws for a lock
     * that is not held.
     */
    private boolean releaseMulti() {
        try {
            multicastLock.release();
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    private boolean isHeld() {
        return multicastLock.isHeld();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(openControllerBR);
        releaseMulti();
    }
}
