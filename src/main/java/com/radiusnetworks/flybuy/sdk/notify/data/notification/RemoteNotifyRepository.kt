package com.radiusnetworks.flybuy.sdk.notify.data.notification

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import com.radiusnetworks.flybuy.sdk.service.InMemoryService

/** The notify campaigns on the pickup service (here its in-memory stand-in), each with the sites it runs at. */
class RemoteNotifyRepository {
    suspend fun fetchCampaigns(): List<Pair<Campaign, List<Site>>> = InMemoryService.campaigns()
}
