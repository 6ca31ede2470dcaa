package com.sollenor.applib_util.utils

import android.util.DisplayMetrics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VirtualDisplayUtilTest {
    @Test
    fun createsAVirtualDisplayOfTheGivenSize() {
        val display = VirtualDisplayUtil().createVirtualDisplay(RuntimeEnvironment.getApplication(), 640, 480, 160).display
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        assertEquals(listOf(640, 480, 160), listOf(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi))
    }
}
