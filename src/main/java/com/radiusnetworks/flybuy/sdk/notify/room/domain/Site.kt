package com.radiusnetworks.flybuy.sdk.notify.room.domain

/** A site that the campaign [campaignId] runs at. */
data class Site(val id: Int, val campaignId: Int, val name: String)
