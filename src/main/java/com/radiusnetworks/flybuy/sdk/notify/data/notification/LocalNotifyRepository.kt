package com.radiusnetworks.flybuy.sdk.notify.data.notification

import com.radiusnetworks.flybuy.sdk.notify.room.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignInsertHelper
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The campaigns, sites and sent notifications in the local store. Runs off the main thread, as Room requires. */
class LocalNotifyRepository(private val db: NotifyDatabase, private val clock: Clock) {

    /** Each campaign with each of its sites, or with null when it has none. */
    suspend fun loadCampaignSites(): List<Pair<Campaign, Site?>> = withContext(Dispatchers.IO) {
        val sites = db.query("SELECT `id`, `campaignId`, `name` FROM `sites`", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) Site(cursor.getInt(0), cursor.getInt(1), cursor.getString(2)) else null }
                .toList()
        }.groupBy { it.campaignId }
        db.campaignDao().getAll().flatMap { campaign -> sites[campaign.id]?.map { campaign to it } ?: listOf(campaign to null) }
    }

    /** True when a notification of this campaign was recorded on the clock's date, in its zone. */
    suspend fun notifiedToday(campaignId: Int): Boolean =
        lastNotifiedAt(campaignId)?.atZone(clock.zone)?.toLocalDate() == LocalDate.now(clock)

    suspend fun lastNotifiedAt(campaignId: Int): Instant? = withContext(Dispatchers.IO) {
        db.query("SELECT MAX(`notifiedAt`) FROM `notifications` WHERE `campaignId` = ?", arrayOf(campaignId)).use {
            if (it.moveToFirst() && !it.isNull(0)) Instant.ofEpochMilli(it.getLong(0)) else null
        }
    }

    /** Stores campaigns synced from the service (new ones inserted, known ones updated) and their sites. */
    suspend fun storeCampaigns(campaigns: List<Campaign>, sites: List<Site>) = withContext(Dispatchers.IO) {
        CampaignInsertHelper.insertCampaigns(db.campaignDao(), campaigns.toTypedArray())
        for (site in sites) {
            db.openHelper.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO `sites` (`id`, `campaignId`, `name`) VALUES (?, ?, ?)",
                arrayOf(site.id, site.campaignId, site.name)
            )
        }
    }

    /** Records that this campaign was notified now, by the clock. */
    suspend fun recordNotification(campaignId: Int) = withContext(Dispatchers.IO) {
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO `notifications` (`campaignId`, `notifiedAt`) VALUES (?, ?)",
            arrayOf(campaignId, clock.millis())
        )
    }
}
