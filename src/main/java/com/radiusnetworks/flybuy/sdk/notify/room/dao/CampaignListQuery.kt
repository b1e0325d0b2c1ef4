/*
 * Runs one Room query as a Callable and turns every cursor row into a Campaign. Column positions
 * are looked up by name once, before any row is read. Each row is then converted field by field:
 * enum names go through valueOf, the content column through Gson, integer flags become booleans,
 * and text becomes a UUID. A missing or unparsable content value fails the whole call, and the
 * cursor and statement are freed whether call returns or throws.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import com.google.gson.Gson
import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import java.util.UUID
import java.util.concurrent.Callable

/**
 * The statement is released when call ends, so an instance is meant to be run once.
 */
@Suppress("unchecked_cast", "LocalVariableName")
internal class CampaignListQuery(
    private val dao: CampaignDao_Impl,
    private val _statement: RoomSQLiteQuery
) : Callable<List<Campaign>> {
    public override fun call(): List<Campaign> {
        val _cursorIndexOfId: Int
        val _cursorIndexOfStartDay: Int
        val _cursorIndexOfEndDay: Int
        val _cursorIndexOfRepeatability: Int
        val _cursorIndexOfGeofenceRadiusMeters: Int
        val _cursorIndexOfContent: Int
        val _cursorIndexOfDeferOnPickup: Int
        val _cursorIndexOfIsDeferred: Int
        val _cursorIndexOfRegionType: Int
        val _cursorIndexOfBeaconUUID: Int
        val _cursorIndexOfBeaconMajor: Int
        // No cancellation signal is passed, and false tells DBUtil not to copy the cursor first.
        val _cursor: Cursor = DBUtil.query(dao.__db, _statement, false, null)
        try {
            // Each lookup throws if the result lacks that column, so the query must select all
            // eleven campaign columns.
            _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
            _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay")
            _cursorIndexOfEndDay = CursorUtil.getColumnIndexOrThrow(_cursor, "endDay")
            _cursorIndexOfRepeatability = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatability")
            _cursorIndexOfGeofenceRadiusMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceRadiusMeters")
            _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content")
            _cursorIndexOfDeferOnPickup = CursorUtil.getColumnIndexOrThrow(_cursor, "deferOnPickup")
            _cursorIndexOfIsDeferred = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeferred")
            _cursorIndexOfRegionType = CursorUtil.getColumnIndexOrThrow(_cursor, "regionType")
            _cursorIndexOfBeaconUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconUUID")
            _cursorIndexOfBeaconMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconMajor")
            // Sized to the row count up front; a query with no rows returns an empty list, not
            // null.
            val _result: MutableList<Campaign> = ArrayList<Campaign>(_cursor.getCount())
            while (_cursor.moveToNext()) {
                val _item: Campaign
                val _tmpId: Int
                _tmpId = _cursor.getInt(_cursorIndexOfId)
                val _tmpStartDay: String
                _tmpStartDay = _cursor.getString(_cursorIndexOfStartDay)
                val _tmpEndDay: String
                _tmpEndDay = _cursor.getString(_cursorIndexOfEndDay)
                val _tmpRepeatability: NotifyRepeatability
                val _tmp_2: String
                _tmp_2 = _cursor.getString(_cursorIndexOfRepeatability)
                // valueOf throws IllegalArgumentException for a stored name with no matching
                // constant, and that aborts the whole list.
                _tmpRepeatability = NotifyRepeatability.valueOf(_tmp_2)
                // Checking isNull first keeps a NULL radius as null, since getInt alone cannot
                // tell NULL from a stored number.
                val _tmpGeofenceRadiusMeters: Int?
                if (_cursor.isNull(_cursorIndexOfGeofenceRadiusMeters)) {
                    _tmpGeofenceRadiusMeters = null
                } else {
                    _tmpGeofenceRadiusMeters = _cursor.getInt(_cursorIndexOfGeofenceRadiusMeters)
                }
                val _tmpContent: CampaignContent?
                val _tmp_3: String?
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfContent)
                }
                if (_tmp_3 == null) {
                    _tmpContent = null
                } else {
                    // A parse failure is not rethrown here: the exception goes to loge and the
                    // content becomes null.
                    _tmpContent = try {
                        Gson().fromJson(_tmp_3, CampaignContent::class.java)
                    } catch (e: Exception) {
                        dao.__converters.loge(true, e)
                        null
                    }
                }
                // Both a NULL column and unparsable JSON reach this throw, so one bad row loses
                // the entire result.
                if (_tmpContent == null) {
                    throw IllegalStateException("Expected NON-NULL \'com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent\', but it was NULL.")
                }
                val _tmpDeferOnPickup: Boolean
                val _tmp_4: Int
                _tmp_4 = _cursor.getInt(_cursorIndexOfDeferOnPickup)
                // Any nonzero value reads as true, so 1 and 2 both give true and only 0 gives
                // false.
                _tmpDeferOnPickup = _tmp_4 != 0
                val _tmpIsDeferred: Boolean
                val _tmp_5: Int
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeferred)
                _tmpIsDeferred = _tmp_5 != 0
                val _tmpRegionType: NotifyCampaignRegionType
                val _tmp_6: String
                _tmp_6 = _cursor.getString(_cursorIndexOfRegionType)
                _tmpRegionType = NotifyCampaignRegionType.valueOf(_tmp_6)
                val _tmpBeaconUUID: UUID?
                val _tmp_7: String?
                if (_cursor.isNull(_cursorIndexOfBeaconUUID)) {
                    _tmp_7 = null
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfBeaconUUID)
                }
                // A malformed UUID string makes fromString throw IllegalArgumentException.
                _tmpBeaconUUID = if (_tmp_7 != null) UUID.fromString(_tmp_7) else null
                val _tmpBeaconMajor: Int?
                if (_cursor.isNull(_cursorIndexOfBeaconMajor)) {
                    _tmpBeaconMajor = null
                } else {
                    _tmpBeaconMajor = _cursor.getInt(_cursorIndexOfBeaconMajor)
                }
                // Arguments are positional, so their order must match the Campaign constructor's
                // parameters.
                _item = Campaign(_tmpId,_tmpStartDay,_tmpEndDay,_tmpRepeatability,_tmpGeofenceRadiusMeters,_tmpContent,_tmpDeferOnPickup,_tmpIsDeferred,_tmpRegionType,_tmpBeaconUUID,_tmpBeaconMajor)
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }
}
