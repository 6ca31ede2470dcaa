// Stand-in for the Flutter embedding (not served by any registry): view showing an engine.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine engine;

    public FlutterView(Context context, FlutterTextureView renderSurface) {
        super(context);
        addView(renderSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void attachToFlutterEngine(FlutterEngine engine) { this.engine = engine; }
    public FlutterEngine getAttachedFlutterEngine() { return engine; }
}
