package com.radiusnetworks.flybuy.sdk.notify.model

/** What a campaign's notification shows; stored as JSON (Gson). */
data class CampaignContent(val title: String, val body: String)
