// Stand-in for the Flutter embedding (not served by any registry): platform views controller.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.TextureRegistry;

public class PlatformViewsController {
    private Context context;
    private TextureRegistry textureRegistry;
    private DartExecutor dartExecutor;
    private boolean attached;

    public void attach(Context context, TextureRegistry textureRegistry, DartExecutor dartExecutor) {
        this.context = context;
        this.textureRegistry = textureRegistry;
        this.dartExecutor = dartExecutor;
        attached = true;
    }

    public boolean isAttached() { return attached; }
}
