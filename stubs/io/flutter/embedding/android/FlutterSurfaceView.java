// Stand-in for the Flutter embedding (not served by any registry): surface view.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) { super(context); }
}
