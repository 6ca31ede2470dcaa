package com.sollenor.applib_util.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.SurfaceView;

public class VirtualDisplayUtil {
    public VirtualDisplay createVirtualDisplay(Context context,int w,int h,int dpi) {
        // The view is never added to a layout. Only its holder's Surface is passed on, as the
        // virtual display's output.
        SurfaceView surfaceView = new SurfaceView(context);
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // 139: public, presentation, own content only, rotates with content
        return mDisplayManager.createVirtualDisplay("uncon-vd", w, h, dpi, surfaceView.getHolder().getSurface(),
                    139);
    }
}
