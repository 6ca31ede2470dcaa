package com.sollenor.applib_util.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

public class VirtualDisplayUtil {
    public VirtualDisplay createVirtualDisplay(Context context,int w,int h,int dpi) {
        // The display's output is a Surface on a SurfaceTexture of the display's size, which
        // exists as soon as it is made; no view has to be attached for it.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(w, h);
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // 139: public, presentation, own content only, rotates with content
        return mDisplayManager.createVirtualDisplay("uncon-vd", w, h, dpi, new Surface(surfaceTexture),
                    139);
    }
}
