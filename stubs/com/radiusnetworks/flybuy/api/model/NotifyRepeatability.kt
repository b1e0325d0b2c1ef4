// Stand-in for the SDK's API model (not served by any registry): how often a notify campaign may notify.
package com.radiusnetworks.flybuy.api.model

@Suppress("EnumEntryName")
enum class NotifyRepeatability { once, daily }
