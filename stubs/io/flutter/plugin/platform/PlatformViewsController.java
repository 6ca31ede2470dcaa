// Stand-in for the Flutter embedding (not served by any registry): platform views controller.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.TextureRegistry;

public class PlatformViewsController {
    // No platform views are embedded without a Flutter renderer: nothing to attach them to.
    public void attach(Context context, TextureRegistry textureRegistry, DartExecutor dartExecutor) {}
}
