// Stand-in for the SDK's ResponseEventType (not served by any registry): the kind of a failed call.
package com.radiusnetworks.flybuy.sdk.jobs

enum class ResponseEventType { NO_CONNECTION, FAILED }
