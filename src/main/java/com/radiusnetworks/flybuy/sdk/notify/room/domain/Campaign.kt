package com.radiusnetworks.flybuy.sdk.notify.room.domain

import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import java.util.UUID

/**
 * A notify campaign: what to show ([content]), on which days ([startDay]..[endDay], ISO dates), how often
 * ([repeatability]) and where ([regionType]: a geofence around its sites, or a beacon).
 */
data class Campaign(
    val id: Int,
    val startDay: String,
    val endDay: String,
    val repeatability: NotifyRepeatability,
    val geofenceRadiusMeters: Int?,
    val content: CampaignContent,
    val deferOnPickup: Boolean,
    val isDeferred: Boolean,
    val regionType: NotifyCampaignRegionType,
    val beaconUUID: UUID?,
    val beaconMajor: Int?,
)
