package com.radiusnetworks.flybuy.sdk.notify.room

import androidx.room.RoomDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDao

/** The notify module's local store: campaigns, the sites they run at, and the notifications sent. */
abstract class NotifyDatabase : RoomDatabase() {
    abstract fun campaignDao(): CampaignDao
}
