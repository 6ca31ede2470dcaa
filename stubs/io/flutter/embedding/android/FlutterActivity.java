// Stand-in for the Flutter embedding (not served by any registry): activity hosting an engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
        // Uses a texture view and never calls onFlutterSurfaceViewCreated, unlike Flutter, whose
        // activity defaults to a FlutterSurfaceView.
        FlutterView view = new FlutterView(this, new FlutterTextureView(this));
        view.attachToFlutterEngine(engine);
        setContentView(view);
    }

    public void configureFlutterEngine(FlutterEngine engine) {
        GeneratedPluginRegister.registerGeneratedPlugins(engine);
    }

    public FlutterEngine getFlutterEngine() { return engine; }

    public void onFlutterSurfaceViewCreated(FlutterSurfaceView view) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (engine != null) {
            engine.destroy();
        }
    }
}
