package com.radiusnetworks.flybuy.sdk.notify.room.dao

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign

interface CampaignDao {
    /** One row id per campaign, in order; -1 for a campaign whose id is already stored. */
    suspend fun insert(vararg campaigns: Campaign): LongArray

    suspend fun update(vararg campaigns: Campaign)

    suspend fun getAll(): List<Campaign>

    suspend fun getById(id: Int): Campaign?
}
