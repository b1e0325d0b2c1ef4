/*
 * Room database for the notify module, over the campaigns, sites and notifications tables at
 * schema version 1. createOpenHelper gives SQLite a RoomOpenHelper whose delegate creates the
 * tables on first open and stores IDENTITY_HASH, which Room compares with the stored hash on later
 * opens. On each open, opened attaches the connection to this RoomDatabase and starts invalidation
 * tracking over TABLES.
 */
package com.radiusnetworks.flybuy.sdk.notify.room

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDao_Impl

/**
 * What room-compiler would generate for [NotifyDatabase], written by hand: the compiler would also generate a second
 * CampaignDao_Impl, and the given queries need this one. Room.databaseBuilder finds it by its name.
 */
@Suppress("ClassName")
class NotifyDatabase_Impl : NotifyDatabase() {
    /**
     * One DAO per database, built on first use so that it binds to this fully constructed
     * instance.
     */
    private val campaignDao by lazy { CampaignDao_Impl(this) }

    override fun campaignDao(): CampaignDao = campaignDao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) = CREATE_TABLES.forEach(db::execSQL)

            override fun dropAllTables(db: SupportSQLiteDatabase) =
                TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }

            override fun onCreate(db: SupportSQLiteDatabase) {}

            override fun onOpen(db: SupportSQLiteDatabase) = opened(db)

            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    private fun opened(db: SupportSQLiteDatabase) {
        mDatabase = db
        internalInitInvalidationTracker(db)
    }

    /**
     * TABLES also drives dropAllTables and clearAllTables, so a table left out of it would be
     * neither tracked, dropped nor cleared.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, *TABLES)

    override fun clearAllTables() {
        // One transaction, so the three tables are emptied together, or none are if a delete
        // fails.
        runInTransaction { TABLES.forEach { openHelper.writableDatabase.execSQL("DELETE FROM `$it`") } }
    }

    private companion object {
        const val IDENTITY_HASH = "notify-1"
        val TABLES = arrayOf("campaigns", "sites", "notifications")
        /**
         * campaigns and sites take their ids from the caller, so a repeated id hits the primary
         * key. notifications gets an AUTOINCREMENT id and one row per notification sent, and
         * notifiedAt holds epoch milliseconds.
         */
        val CREATE_TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `campaigns` (`id` INTEGER NOT NULL, `startDay` TEXT NOT NULL, " +
                "`endDay` TEXT NOT NULL, `repeatability` TEXT NOT NULL, `geofenceRadiusMeters` INTEGER, " +
                "`content` TEXT NOT NULL, `deferOnPickup` INTEGER NOT NULL, `isDeferred` INTEGER NOT NULL, " +
                "`regionType` TEXT NOT NULL, `beaconUUID` TEXT, `beaconMajor` INTEGER, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `sites` (`id` INTEGER NOT NULL, `campaignId` INTEGER NOT NULL, " +
                "`name` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`campaignId` INTEGER NOT NULL, `notifiedAt` INTEGER NOT NULL)",
        )
    }
}
