// Stand-in for the SDK's API model (not served by any registry): where a notify campaign is triggered.
package com.radiusnetworks.flybuy.api.model

@Suppress("EnumEntryName")
enum class NotifyCampaignRegionType { geofence, beacon }
