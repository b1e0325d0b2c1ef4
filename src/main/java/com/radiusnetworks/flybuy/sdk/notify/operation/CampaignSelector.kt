package com.radiusnetworks.flybuy.sdk.notify.operation

import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.data.notification.LocalNotifyRepository
import com.radiusnetworks.flybuy.sdk.notify.data.notification.RemoteNotifyRepository
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.CampaignSchedule
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * Encapsulates campaign selection criteria evaluation. Determines which campaigns are
 * due for notification based on schedule, location type, and repeatability constraints.
 */
class CampaignSelector(
    private val clock: Clock,
    private val localNotifyRepository: LocalNotifyRepository,
    private val remoteNotifyRepository: RemoteNotifyRepository,
) {

    /**
     * Returns active GEOFENCE campaigns that have at least one matching site.
     */
    fun findGeofenceCampaignSites(): List<Pair<Campaign, Site>> {
        // runBlocking blocks the calling thread until the load finishes, so every method here is
        // synchronous and must not be called where blocking is forbidden.
        val campaignSites = runBlocking { localNotifyRepository.loadCampaignSites() }
        // Only active geofence campaigns are kept. Pairs without a site are dropped before the !!
        // so that assertion cannot throw.
        return campaignSites
            .filter { (campaign, _) ->
                CampaignSchedule.isActive(campaign, clock) &&
                    campaign.regionType == NotifyCampaignRegionType.geofence
            }
            .filterNot { it.second == null }
            .map { it.first to it.second!! }
    }

    /**
     * Returns active BEACON campaigns that haven't been notified yet.
     */
    fun findUnnotifiedBeaconCampaigns(): List<Campaign> {
        val campaignSites = runBlocking { localNotifyRepository.loadCampaignSites() }

        return campaignSites
            .map { it.first }
            .filter { campaign ->
                val active = CampaignSchedule.isActive(campaign, clock)
                val isBeacon = campaign.regionType == NotifyCampaignRegionType.beacon
                // This when is used as a value and has no else, so a new repeatability value will
                // not compile until it is handled here.
                val notYetNotified = when (campaign.repeatability) {
                    NotifyRepeatability.daily -> !runBlocking { localNotifyRepository.notifiedToday(campaign.id) }
                    // A once campaign is due only if no notification was ever recorded. A daily
                    // campaign is due if none was recorded today.
                    NotifyRepeatability.once -> lastNotifiedAt(campaign.id) == null
                }
                // All three values are computed before this check, so the repository lookups run
                // even for inactive or non-beacon campaigns.
                active && isBeacon && notYetNotified
            }
    }

    /**
     * Returns campaigns that are due for notification based on schedule + repeatability.
     * Filters for GEOFENCE type campaigns with matching sites.
     */
    fun findDueCampaigns(): List<Pair<Campaign, Site>> {
        // Uses the same repeatability rule as the beacon path. It runs after the geofence and site
        // filter, so lookups only happen for pairs that passed.
        return findGeofenceCampaignSites().filter { (campaign, _) ->
            when (campaign.repeatability) {
                NotifyRepeatability.once -> lastNotifiedAt(campaign.id) == null
                NotifyRepeatability.daily -> !runBlocking { localNotifyRepository.notifiedToday(campaign.id) }
            }
        }
    }

    /**
     * A null result is what the once rule treats as never notified.
     */
    fun lastNotifiedAt(campaignId: Int): Instant? {
        return runBlocking { localNotifyRepository.lastNotifiedAt(campaignId) }
    }
}
