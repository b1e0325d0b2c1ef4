// Stand-in for the SDK's SdkError (not served by any registry): why a call to the service failed.
package com.radiusnetworks.flybuy.sdk.data.common

import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType

class SdkError(val type: ResponseEventType, val code: Int, private val message: String) {
    /** The text to show the customer. */
    fun userError(): String = message
}
