/*
 * Writes each fps and decode-time pair from the decoder's flow into its dashboard text view, one
 * decimal place each.
 */
package com.sollenor.uncon.render_v2.decoder

import com.sollenor.uncon.render_v2.helper.formatToSingleDecimal
import kotlinx.coroutines.flow.FlowCollector

internal class DashboardCollector(private val decoder: VideoDecoder) :
    FlowCollector<Pair<Double, Double>> {
    override suspend fun emit(value: Pair<Double, Double>) {
        val (fps: Double, decodeTime: Double) = value
        // Does nothing when the decoder has no dashboard view.
        decoder.dashboardView?.text =
            "FPS: ${fps.formatToSingleDecimal()} decode time: ${decodeTime.formatToSingleDecimal()} ms"
    }
}
