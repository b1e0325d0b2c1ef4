/*
 * Upserts campaigns by inserting all of them, then updating only those whose insert returned -1.
 * Ids and campaigns are matched by array position.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign

object CampaignInsertHelper {

    @JvmStatic
    suspend fun insertCampaigns(dao: CampaignDao, campaigns: Array<out Campaign>) {
        val ids = dao.insert(*campaigns)
        // Campaigns whose insert returned -1 already exist and are updated instead
        val updates = ids.indices.filter { ids[it] == -1L }.map { campaigns[it] }
        // Skips the update call when every insert succeeded.
        if (updates.isNotEmpty()) {
            dao.update(*updates.toTypedArray())
        }
    }
}
