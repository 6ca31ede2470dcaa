package com.sollenor.uncon.render_v2.helper

import java.util.Locale

/**
 * One decimal place, e.g. 29.96 gives "30.0".
 */
fun Double.formatToSingleDecimal(): String = String.format(Locale.US, "%.1f", this)
