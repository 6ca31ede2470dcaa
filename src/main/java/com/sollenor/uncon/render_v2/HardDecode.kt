/*
 * Keeps built ScrcpyRenderView instances in a process-wide map keyed by port, so get can look them
 * up later and remove can drop them.
 */
package com.sollenor.uncon.render_v2

import android.content.Context
import com.sollenor.uncon.render_v2.foundation.ScrcpyConfig
import com.sollenor.uncon.render_v2.view.ScrcpyRenderView

object HardDecode {
    private val instancesMap = mutableMapOf<Int, ScrcpyRenderView>()

    fun start(context: Context, scrcpyConfig: ScrcpyConfig) {
        // Calling start again on the same port overwrites the earlier view without destroying it.
        instancesMap[scrcpyConfig.port] =
            ScrcpyRenderView(context = context, scrcpyConfig = scrcpyConfig)
    }

    fun get(port: Int): ScrcpyRenderView? {
        return instancesMap[port]
    }

    fun remove(port: Int){
        instancesMap.remove(port)
    }
}
