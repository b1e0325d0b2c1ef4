package com.radiusnetworks.flybuy.sdk.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.room.Room
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.data.notification.LocalNotifyRepository
import com.radiusnetworks.flybuy.sdk.notify.data.notification.RemoteNotifyRepository
import com.radiusnetworks.flybuy.sdk.notify.operation.CampaignSelector
import com.radiusnetworks.flybuy.sdk.notify.room.NotifyDatabase
import java.time.Clock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Joins the notify module: syncs campaigns from the service into the local store and posts a local notification for
 * each campaign that is due. Work runs in order on one background worker, since Room refuses the main thread.
 */
class NotifyManager private constructor() {
    private val clock = Clock.systemDefaultZone()
    private val remote = RemoteNotifyRepository()
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1) + CoroutineExceptionHandler { _, e -> loge(true, e) }
    )

    @Volatile
    private var context: Context? = null

    @Volatile
    private var database: NotifyDatabase? = null

    /** Opens the database, syncs the campaigns from the service into it, and notifies the due ones. */
    fun configure(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            database?.close()
            val db = Room.databaseBuilder(appContext, NotifyDatabase::class.java, DATABASE_NAME).build()
            this@NotifyManager.context = appContext
            database = db
            val campaigns = remote.fetchCampaigns()
            LocalNotifyRepository(db, clock).storeCampaigns(campaigns.map { it.first }, campaigns.flatMap { it.second })
            notifyDueCampaigns(appContext, db)
        }
    }

    /** Location permission came: notify the campaigns that are due now. */
    fun onPermissionChanged() {
        scope.launch {
            val context = context ?: return@launch
            notifyDueCampaigns(context, database ?: return@launch)
        }
    }

    /** The metadata of the campaign whose notification was tapped, or null for any other intent. */
    fun handleNotification(intent: Intent): Map<String, String>? {
        if (!intent.hasExtra(EXTRA_CAMPAIGN_ID)) return null
        val db = database ?: return null
        val campaign = runBlocking { db.campaignDao().getById(intent.getIntExtra(EXTRA_CAMPAIGN_ID, 0)) } ?: return null
        return mapOf("campaign_id" to campaign.id.toString(), "title" to campaign.content.title,
            "body" to campaign.content.body)
    }

    private suspend fun notifyDueCampaigns(context: Context, db: NotifyDatabase) {
        val local = LocalNotifyRepository(db, clock)
        val manager = NotificationManagerCompat.from(context)
        val channelName = context.getString(
            context.resources.getIdentifier("notif_flybuy_notify_channel_name", "string", context.packageName)
        )
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(channelName).build()
        )
        // One notification a campaign, however many of its sites matched.
        val due = CampaignSelector(clock, local, remote).findDueCampaigns().map { it.first }.distinctBy { it.id }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        for (campaign in due) {
            val tap = PendingIntent.getActivity(
                context, campaign.id, Intent(launch).putExtra(EXTRA_CAMPAIGN_ID, campaign.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(campaign.content.title)
                .setContentText(campaign.content.body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            manager.notify(campaign.id, notification)
            local.recordNotification(campaign.id)
        }
    }

    companion object {
        private const val DATABASE_NAME = "flybuy_notify.db"
        private const val CHANNEL_ID = "flybuy_notify"
        private const val EXTRA_CAMPAIGN_ID = "flybuy_notify_campaign_id"
        private val instance = NotifyManager()

        /** The one manager; it takes its context in [configure]. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context?): NotifyManager = instance
    }
}
