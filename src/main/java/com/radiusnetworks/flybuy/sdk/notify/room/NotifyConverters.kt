package com.radiusnetworks.flybuy.sdk.notify.room

import com.google.gson.Gson
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent

/** The notify database's type converters: a campaign's content is stored as JSON. */
class NotifyConverters {
    fun fromContent(content: CampaignContent): String = Gson().toJson(content)
}
