/*
 * Runs the stored runOnCleared callback when this ViewModel is cleared.
 */
package com.sollenor.uncon.render_v2.activity

import androidx.lifecycle.ViewModel

class UFSActivityV2ViewModel : ViewModel() {
    var runOnCleared: (() -> Unit) = {}

    override fun onCleared() {
        super.onCleared()
        runOnCleared()
    }
}
