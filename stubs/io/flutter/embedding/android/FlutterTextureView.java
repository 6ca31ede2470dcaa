// Stand-in for the Flutter embedding (not served by any registry): texture view.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
    public FlutterTextureView(Context context) { super(context); }
}
