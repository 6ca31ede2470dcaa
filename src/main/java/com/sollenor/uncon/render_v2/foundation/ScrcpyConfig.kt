package com.sollenor.uncon.render_v2.foundation

/**
 * How one float window talks to the scrcpy server on [port]. Only [fullScreen] changes later, as
 * the window switches between full screen and float.
 */
class ScrcpyConfig private constructor(
    val port: Int,
    val noAudio: Boolean,
    val noControl: Boolean,
    var fullScreen: Boolean,
    val turnScreenOff: Boolean,
    val enableDashboard: Boolean,
) {
    class Builder {
        private var port = 0
        private var noAudio = false
        private var noControl = false
        private var fullScreen = false
        private var turnScreenOff = false
        private var enableDashboard = false

        fun setPort(port: Int) = apply { this.port = port }
        fun setNoAudio(noAudio: Boolean) = apply { this.noAudio = noAudio }
        fun setNoControl(noControl: Boolean) = apply { this.noControl = noControl }
        fun setFullScreen(fullScreen: Boolean) = apply { this.fullScreen = fullScreen }
        fun setTurnScreenOff(turnScreenOff: Boolean) = apply { this.turnScreenOff = turnScreenOff }
        fun setEnableDashboard(enableDashboard: Boolean) = apply { this.enableDashboard = enableDashboard }

        fun build() = ScrcpyConfig(port, noAudio, noControl, fullScreen, turnScreenOff, enableDashboard)
    }
}
