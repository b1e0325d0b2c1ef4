// Stand-in for the SDK's logging (not served by any registry): logs an error under the caller's class name.
package com.radiusnetworks.flybuy.sdk.logging

import android.util.Log

/** [report] would also hand the error to the SDK's error reporting, which the stand-in has not. */
@Suppress("UNUSED_PARAMETER")
fun Any.loge(report: Boolean, throwable: Throwable) {
    Log.e(this::class.java.simpleName, throwable.message, throwable)
}
