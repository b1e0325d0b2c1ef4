/*
 * Maps Campaign objects to rows of the campaigns table. Inserts and updates share bindCampaign,
 * which fills placeholders 1 to 11 in COLUMNS order, and each write runs in one transaction on
 * Dispatchers.IO. Reads acquire a RoomSQLiteQuery and bind its arguments on the caller's thread.
 * They then pass it to CampaignListQuery or CampaignSingleQuery on Dispatchers.IO.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.radiusnetworks.flybuy.sdk.notify.room.NotifyConverters
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Written in the style of Room's generated code. Room refuses queries on the main thread, so each call runs on
 * Dispatchers.IO, as Room's generated suspend functions do.
 */
@Suppress("LocalVariableName", "PropertyName", "ClassName")
class CampaignDao_Impl(internal val __db: RoomDatabase) : CampaignDao {
    internal val __converters = NotifyConverters()

    private val __insertionAdapterOfCampaign = object : EntityInsertionAdapter<Campaign>(__db) {
        // OR IGNORE skips a campaign whose id is already stored, and insertAndReturnIdsArray gives
        // -1 for that campaign, so a batch that holds one known id still inserts the rest.
        override fun createQuery() = "INSERT OR IGNORE INTO `campaigns` ($COLUMNS) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

        override fun bind(stmt: SupportSQLiteStatement, value: Campaign) = bindCampaign(stmt, value)
    }

    private val __updateAdapterOfCampaign = object : EntityDeletionOrUpdateAdapter<Campaign>(__db) {
        // Sets every column, id included, and matches on id: COLUMNS splits into eleven names,
        // giving "`id` = ?,`startDay` = ?, … ,`beaconMajor` = ?" with a twelfth placeholder in the
        // WHERE clause.
        override fun createQuery() = "UPDATE OR ABORT `campaigns` SET " +
            COLUMNS.split(",").joinToString(",") { "$it = ?" } + " WHERE `id` = ?"

        override fun bind(stmt: SupportSQLiteStatement, value: Campaign) {
            bindCampaign(stmt, value)
            // bindCampaign has already filled placeholders 1 to 11, so the row's id is rewritten
            // with its own value, and 12 selects the row.
            stmt.bindLong(12, value.id.toLong())
        }
    }

    override suspend fun insert(vararg campaigns: Campaign): LongArray = withContext(Dispatchers.IO) {
        // The Callable form lets the row ids come back out of the transaction.
        __db.runInTransaction(Callable { __insertionAdapterOfCampaign.insertAndReturnIdsArray(campaigns) })
    }

    override suspend fun update(vararg campaigns: Campaign) = withContext(Dispatchers.IO) {
        __db.runInTransaction { __updateAdapterOfCampaign.handleMultiple(campaigns) }
    }

    override suspend fun getAll(): List<Campaign> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM `campaigns`", 0)
        return withContext(Dispatchers.IO) { CampaignListQuery(this@CampaignDao_Impl, _statement).call() }
    }

    override suspend fun getById(id: Int): Campaign? {
        // The second argument is the placeholder count; id 801 is bound as the long 801 at index
        // 1.
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM `campaigns` WHERE `id` = ?", 1)
        _statement.bindLong(1, id.toLong())
        return withContext(Dispatchers.IO) { CampaignSingleQuery(this@CampaignDao_Impl, _statement).call() }
    }

    /**
     * Enums are stored by their constant names and the UUID as its text. Booleans become 1 or 0,
     * and content becomes JSON through NotifyConverters. Nullable fields bind NULL, so a radius of
     * 200 binds 200 at position 5 and a null radius binds NULL.
     */
    private fun bindCampaign(stmt: SupportSQLiteStatement, value: Campaign) {
        stmt.bindLong(1, value.id.toLong())
        stmt.bindString(2, value.startDay)
        stmt.bindString(3, value.endDay)
        stmt.bindString(4, value.repeatability.name)
        value.geofenceRadiusMeters?.let { stmt.bindLong(5, it.toLong()) } ?: stmt.bindNull(5)
        stmt.bindString(6, __converters.fromContent(value.content))
        stmt.bindLong(7, if (value.deferOnPickup) 1 else 0)
        stmt.bindLong(8, if (value.isDeferred) 1 else 0)
        stmt.bindString(9, value.regionType.name)
        value.beaconUUID?.let { stmt.bindString(10, it.toString()) } ?: stmt.bindNull(10)
        value.beaconMajor?.let { stmt.bindLong(11, it.toLong()) } ?: stmt.bindNull(11)
    }

    private companion object {
        const val COLUMNS = "`id`,`startDay`,`endDay`,`repeatability`,`geofenceRadiusMeters`,`content`," +
            "`deferOnPickup`,`isDeferred`,`regionType`,`beaconUUID`,`beaconMajor`"
    }
}
