/*
 * Checks CampaignSelector against seven stored campaigns in an in-memory database, with clocks
 * fixed at noon UTC on June 10 and June 11. Geofence results pair each active campaign with each
 * of its sites and drop campaigns that have no site. Due results further drop once campaigns that
 * were ever notified and daily ones notified on the clock's date. Beacon results are the active
 * beacon campaigns never notified. JUnit makes a new instance for each test, so init fills a fresh
 * database each time.
 */
package com.radiusnetworks.flybuy.sdk.notify.operation

import androidx.room.Room
import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType
import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType.beacon
import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType.geofence
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability.daily
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability.once
import com.radiusnetworks.flybuy.sdk.notify.data.notification.LocalNotifyRepository
import com.radiusnetworks.flybuy.sdk.notify.data.notification.RemoteNotifyRepository
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.room.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CampaignSelectorTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), NotifyDatabase::class.java).build()
    private val june10 = Clock.fixed(Instant.parse("2026-06-10T12:00:00Z"), ZoneOffset.UTC)
    private val june11 = Clock.fixed(Instant.parse("2026-06-11T12:00:00Z"), ZoneOffset.UTC)

    private fun campaign(id: Int, region: NotifyCampaignRegionType, repeat: NotifyRepeatability,
                         start: String = "2026-06-01", end: String = "2026-06-30") =
        Campaign(id, start, end, repeat, 100, CampaignContent("T$id", "B$id"), false, false, region, null, null)

    private fun selector(clock: Clock) = CampaignSelector(clock, local(clock), RemoteNotifyRepository())
    private fun local(clock: Clock) = LocalNotifyRepository(db, clock)
    /**
     * Reduces results to (campaign id, site id) pairs, such as (2, 20) and (2, 21) for campaign
     * 2's two sites.
     */
    private fun ids(pairs: List<Pair<Campaign, Site>>) = pairs.map { it.first.id to it.second.id }

    init {
        runBlocking {
            local(june10).storeCampaigns(
                listOf(campaign(1, geofence, daily), campaign(2, geofence, once), campaign(3, geofence, daily, "2026-07-01"),
                    campaign(4, beacon, once), campaign(5, geofence, once), campaign(6, geofence, once, "2026-06-10", "2026-06-10"),
                    campaign(7, beacon, daily, end = "2026-06-09")),
                listOf(Site(10, 1, "A"), Site(20, 2, "B"), Site(21, 2, "C"), Site(30, 3, "D"), Site(60, 6, "E"))
            )
        }
    }

    @Test
    fun geofenceCampaignsNeedToBeActiveAndHaveSites() {
        // On June 10, campaign 3 has not started (it starts in July), 5 has no site, and 4 and 7
        // are beacons. Campaign 6 runs only on June 10, so it is gone on June 11.
        assertEquals(listOf(1 to 10, 2 to 20, 2 to 21, 6 to 60), ids(selector(june10).findGeofenceCampaignSites()))
        assertEquals(listOf(1 to 10, 2 to 20, 2 to 21), ids(selector(june11).findGeofenceCampaignSites()))
    }

    @Test
    fun onceCampaignsNotifyOnceAndDailyOnesOnceADay() = runBlocking {
        assertEquals(listOf(1 to 10, 2 to 20, 2 to 21, 6 to 60), ids(selector(june10).findDueCampaigns()))
        // Each record is stamped June 10 at noon, so daily campaign 1 counts as notified today and
        // once campaigns 2 and 6 count as notified at all.
        listOf(1, 2, 6).forEach { local(june10).recordNotification(it) }
        assertEquals(emptyList<Pair<Int, Int>>(), ids(selector(june10).findDueCampaigns()))
        // Storage in milliseconds returns the noon instant exactly.
        assertEquals(june10.instant(), selector(june10).lastNotifiedAt(2))
        // Half past midnight the next day: daily campaign 1 is due again, once campaign 2 is not.
        val nextDay = Clock.fixed(Instant.parse("2026-06-11T00:30:00Z"), ZoneOffset.UTC)
        // Only 12.5 hours have passed since the last notification, but the date has changed, so
        // the daily check goes by date in the clock's zone; campaign 6 is also outside its one-day
        // window.
        assertEquals(listOf(1 to 10), ids(selector(nextDay).findDueCampaigns()))
    }

    @Test
    fun unnotifiedBeaconCampaigns() = runBlocking {
        // Campaign 7 is a beacon campaign but ended June 9, so only 4 qualifies, and having no
        // sites does not exclude it.
        assertEquals(listOf(4), selector(june10).findUnnotifiedBeaconCampaigns().map { it.id })
        local(june10).recordNotification(4)
        assertEquals(emptyList<Int>(), selector(june10).findUnnotifiedBeaconCampaigns().map { it.id })
    }
}
