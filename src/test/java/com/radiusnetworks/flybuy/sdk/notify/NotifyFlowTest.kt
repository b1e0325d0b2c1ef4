/*
 * Runs the notify path end to end under Robolectric: a campaign put on InMemoryService, followed
 * by the plugin's configure action, must produce one posted notification. The test then fires that
 * notification's tap intent into MainActivity and reads the campaign's metadata back through the
 * plugin. A second configure with a new campaign checks that the first campaign, a once campaign,
 * is not posted again, since its sent notification stays recorded in the database between runs.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.obtenor.marketstreetrs.Bridge
import com.obtenor.marketstreetrs.MainActivity
import com.radiusnetworks.flybuy.api.model.NotifyCampaignRegionType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import com.radiusnetworks.flybuy.sdk.service.InMemoryService
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A campaign put on the service reaches the customer as a notification whose tap opens the app with its metadata. */
@RunWith(RobolectricTestRunner::class)
class NotifyFlowTest {
    /**
     * The window runs from yesterday to tomorrow, so the campaign is active on whatever day the
     * test runs; campaign 801 gets site 8010 and the title "Fresh bread 801".
     */
    private fun putCampaign(id: Int) {
        val today = LocalDate.now()
        InMemoryService.putCampaign(
            Campaign(id, today.minusDays(1).toString(), today.plusDays(1).toString(), NotifyRepeatability.once, 200,
                CampaignContent("Fresh bread $id", "Pick it up today"), false, false,
                NotifyCampaignRegionType.geofence, null, null),
            listOf(Site(id * 10, id, "Main Street"))
        )
    }

    @Test
    fun campaignIsNotifiedOnceAndItsTapGivesItsMetadata() {
        putCampaign(801)
        val bridge = Bridge()
        shadowOf(bridge.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val manager = bridge.activity.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        bridge.send("configure", "[{\"token\":\"app-token\"}]")
        // Posting happens on the manager's background worker, so this pumps the main looper and
        // the bridge until the shadow records a notification, and fails after five seconds.
        bridge.waitFor { notifications.allNotifications.isNotEmpty() }

        val notification = notifications.allNotifications.single()
        assertEquals("Fresh bread 801", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Delivers the tap's intent to the running activity, with the campaign id extra that was
        // put on the launch intent.
        bridge.controller.newIntent(tap)
        val metadata = JSONObject(bridge.call("getNotificationMetadata", "[]").payload)
        assertEquals("801", metadata.getString("campaign_id"))
        assertEquals("Fresh bread 801", metadata.getString("title"))
        assertEquals("Pick it up today", metadata.getString("body"))

        // A second run notifies the new campaign, not the once campaign again.
        manager.cancelAll()
        putCampaign(802)
        bridge.send("configure", "[{\"token\":\"app-token\"}]")
        bridge.waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals(listOf("Fresh bread 802"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }
}
