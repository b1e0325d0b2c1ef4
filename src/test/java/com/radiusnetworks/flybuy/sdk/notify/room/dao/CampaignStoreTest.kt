/*
 * Checks the campaign DAO on an in-memory Room database: campaigns written through
 * CampaignInsertHelper come back whole from getAll and getById, and rows written with raw SQL that
 * cannot be read back as a Campaign make both queries throw.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Room
import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.room.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CampaignStoreTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own empty
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), NotifyDatabase::class.java).build()
    private val dao = db.campaignDao()

    /**
     * Only the id and title vary, so two calls with the same arguments must compare equal, which
     * the assertions below rely on.
     */
    private fun geofence(id: Int, title: String) = Campaign(id, "2026-06-01", "2026-06-30", NotifyRepeatability.daily,
        null, CampaignContent(title, "Body $id"), false, false, NotifyCampaignRegionType.geofence, null, null)

    @Test
    fun insertsNewCampaignsAndUpdatesStoredOnes() = runBlocking {
        val beacon = Campaign(2, "2026-06-01", "2026-06-30", NotifyRepeatability.once, 150,
            CampaignContent("Beacon", "Near"), true, true, NotifyCampaignRegionType.beacon, UUID.randomUUID(), 7)
        CampaignInsertHelper.insertCampaigns(dao, arrayOf(geofence(1, "Old"), beacon))
        // Id 1 comes again with a new title and id 3 is new, while id 2 is absent from this batch.
        CampaignInsertHelper.insertCampaigns(dao, arrayOf(geofence(1, "New"), geofence(3, "Third")))

        // The old title of id 1 is gone, and the beacon, left out of the second batch, is still
        // there.
        assertEquals(listOf(geofence(1, "New"), beacon, geofence(3, "Third")), dao.getAll())
        assertEquals(beacon, dao.getById(2))
        assertEquals(geofence(1, "New"), dao.getById(1))
        assertNull(dao.getById(4))
    }

    @Test
    fun queriesRefuseRowsTheyCannotRead() {
        val insert = "INSERT INTO `campaigns` (`id`, `startDay`, `endDay`, `repeatability`, `content`, `deferOnPickup`, " +
            "`isDeferred`, `regionType`) VALUES (?, '2026-06-01', '2026-06-30', ?, ?, 0, 0, 'geofence')"
        // Raw SQL skips the DAO's own writing, so a content column that is not JSON can be stored.
        db.openHelper.writableDatabase.execSQL(insert, arrayOf(1, "once", "not json"))
        assertThrows(IllegalStateException::class.java) { runBlocking { dao.getById(1) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { dao.getAll() } }

        db.openHelper.writableDatabase.execSQL("DELETE FROM `campaigns`")
        // This row has readable content but a repeatability that NotifyRepeatability does not
        // have, so only the enum lookup can fail.
        db.openHelper.writableDatabase.execSQL(insert, arrayOf(1, "weekly", "{\"title\":\"T\",\"body\":\"B\"}"))
        assertThrows(IllegalArgumentException::class.java) { runBlocking { dao.getById(1) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { dao.getAll() } }
    }
}
