/*
 * Checks that VirtualDisplayUtil gives a display that reports the requested size and density and
 * has a valid surface.
 */
package com.sollenor.applib_util.utils

import android.util.DisplayMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VirtualDisplayUtilTest {
    @Test
    fun createsAVirtualDisplayOfTheGivenSize() {
        val virtualDisplay = VirtualDisplayUtil().createVirtualDisplay(RuntimeEnvironment.getApplication(), 640, 480, 160)
        val metrics = DisplayMetrics().also { virtualDisplay.display.getRealMetrics(it) }
        // The created display's real metrics are 640x480 at 160 dpi, exactly the arguments passed.
        assertEquals(listOf(640, 480, 160), listOf(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi))
        // what the display renders goes to a surface that exists
        assertTrue(virtualDisplay.surface?.isValid == true)
    }
}
