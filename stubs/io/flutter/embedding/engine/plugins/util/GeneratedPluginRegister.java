// Stand-in for the Flutter embedding (not served by any registry): generated plug-in registration.
package io.flutter.embedding.engine.plugins.util;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    public static void registerGeneratedPlugins(FlutterEngine engine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (ClassNotFoundException e) {
            // A missing registrant gives only a warning in this stub, where Flutter's own
            // registration logs an error.
            Log.w("GeneratedPluginRegister", "No GeneratedPluginRegistrant; no plug-ins registered");
        } catch (Exception e) {
            Log.e("GeneratedPluginRegister", "Registering plug-ins failed", e);
        }
    }
}
