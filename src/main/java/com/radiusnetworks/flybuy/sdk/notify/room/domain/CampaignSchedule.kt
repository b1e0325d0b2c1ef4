package com.radiusnetworks.flybuy.sdk.notify.room.domain

import java.time.Clock
import java.time.LocalDate

object CampaignSchedule {
    /** True when the clock's date, in its zone, lies within the campaign's startDay..endDay, both ends included. */
    fun isActive(campaign: Campaign, clock: Clock): Boolean {
        val today = LocalDate.now(clock)
        return !today.isBefore(LocalDate.parse(campaign.startDay)) && !today.isAfter(LocalDate.parse(campaign.endDay))
    }
}
