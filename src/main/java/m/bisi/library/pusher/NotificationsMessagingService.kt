/*
 * Turns incoming push messages that carry a notification payload into system notifications that
 * open a screen of the app. onMessageReceived picks the target activity from the click_action
 * entry of the message data. It copies ids and names from the data map into the intent extras and
 * marks every intent with from=notif. setNotification then wraps the intent in a PendingIntent and
 * posts it. Both steps draw ids from one shared counter, so within a process each notification
 * gets new ids and none replaces an earlier one.
 */
package m.bisi.library.pusher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.pusher.pushnotifications.fcm.MessagingService
import java.util.concurrent.atomic.AtomicInteger
import m.bisi.R
import m.bisi.activity.budidaya.BudidayaDetailActivity
import m.bisi.activity.forum.ForumDetailActivity
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.garden.GardenActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.news.NewsDetailActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.activity.store.StoreListActivity
import m.bisi.activity.transaction.TransactionDetailActivity
import timber.log.Timber

class NotificationsMessagingService : MessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Logs the whole data map and the notification payload at error level.
        Timber.tag("NotiMsgService").e("${remoteMessage.data}")
        Timber.tag("NotiMsgService").e("${remoteMessage.notification}")
        // Messages without a notification payload are ignored here, whatever their data holds.
        remoteMessage.notification?.let { notifMessage ->
            if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_home_activity)) {
                val notificationIntent = Intent(this, HomeActivity::class.java)
                notificationIntent.putExtra("from", "notif")
                setNotification(notificationIntent, notifMessage.title, notifMessage.body)
            } else if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_garden_activity)) {
                // Without garden_type, no notification is posted for this action.
                val type = remoteMessage.data[GARDEN_TYPE]
                if (type != null) {
                    val notificationIntent = Intent(this, GardenActivity::class.java)

                    // Only the home_garden type carries a category id; other types open the garden
                    // screen with just the type.
                    if (type == "home_garden") {
                        val gardenKatId = remoteMessage.data[GARDEN_KAT_ID]
                        if (gardenKatId != null) {
                            notificationIntent.putExtra("idKategori", gardenKatId)
                        }
                    }

                    notificationIntent.putExtra("gardenType", type)
                    notificationIntent.putExtra("from", "notif")
                    setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                }
            } else {
                // Every other action needs data_id, and when it is missing nothing is posted, even
                // for a known action. An unknown action with data_id is only logged.
                val dataId = remoteMessage.data[DATA_ID]
                if (dataId != null) {
                    Timber.tag("NotServiceData").e(dataId)
                    Timber.tag("NotServiceTitle").e(notifMessage.title)
                    Timber.tag("NotServiceBody").e(notifMessage.body)
                    Timber.tag("NotServiceAction").e(remoteMessage.data[CLICK_ACTION])
                    Timber.tag("NotServicedata_id").e(remoteMessage.data[DATA_ID])
                    Timber.tag("NotServicegarden_type").e(remoteMessage.data[GARDEN_TYPE])
                    Timber.tag("NotServicename_sub").e(remoteMessage.data[NAME_SUB])
                    Timber.tag("NotServicename_kat").e(remoteMessage.data[NAME_KAT])
                    Timber.tag("NotServicegarden_kat_id").e(remoteMessage.data[GARDEN_KAT_ID])

                    // These checks are separate ifs rather than else-ifs, each against a different
                    // resource. data_id is passed under an extra name that depends on the target
                    // screen.
                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_news_detail_activity)) {
                        val notificationIntent = Intent(this, NewsDetailActivity::class.java)
                        notificationIntent.putExtra("idNews", dataId)
                        notificationIntent.putExtra("from", "notif")
                        setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                    }

                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_budidaya_detail_activity)) {
                        val notificationIntent = Intent(this, BudidayaDetailActivity::class.java)
                        notificationIntent.putExtra("idBudidaya", dataId)
                        notificationIntent.putExtra("from", "notif")
                        setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                    }

                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_store_detail_activity)) {
                        val notificationIntent = Intent(this, StoreDetailActivity::class.java)
                        notificationIntent.putExtra("idKatalog", dataId)
                        notificationIntent.putExtra("from", "notif")
                        setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                    }

                    // The store list also needs name_kat and name_sub; if either is missing,
                    // nothing is posted.
                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_store_list_activity)) {
                        val nameKat = remoteMessage.data[NAME_KAT]
                        if (nameKat != null) {
                            val nameSub = remoteMessage.data[NAME_SUB]
                            if (nameSub != null) {
                                val notificationIntent = Intent(this, StoreListActivity::class.java)
                                notificationIntent.putExtra("idSub", dataId)
                                notificationIntent.putExtra("nameSub", nameSub)
                                notificationIntent.putExtra("nameKategori", nameKat)
                                notificationIntent.putExtra("from", "notif")
                                setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                            }
                        }
                    }

                    // The garden detail screen needs garden_type as well as data_id.
                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_garden_detail_activity)) {
                        Timber.tag("NotServiceType").e("click_action")
                        val type = remoteMessage.data[GARDEN_TYPE]
                        if (type != null) {
                            Timber.tag("NotServiceType").e(type)
                            val notificationIntent = Intent(this, GardenDetailActivity::class.java)
                            notificationIntent.putExtra("idGarden", dataId)
                            notificationIntent.putExtra("gardenType", type)
                            notificationIntent.putExtra("from", "notif")
                            setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                        }
                    }

                    // Forum list and forum detail both receive data_id under idForum.
                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_forum_list_activity)) {
                        val notificationIntent = Intent(this, ForumListActivity::class.java)
                        notificationIntent.putExtra("idForum", dataId)
                        notificationIntent.putExtra("from", "notif")
                        setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                    }
                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_forum_detail_activity)) {
                        val notificationIntent = Intent(this, ForumDetailActivity::class.java)
                        notificationIntent.putExtra("idForum", dataId)
                        notificationIntent.putExtra("from", "notif")
                        setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                    }

                    if (remoteMessage.data[CLICK_ACTION] == getString(R.string.click_action_transaction_detail_activity)) {
                        val notificationIntent = Intent(this, TransactionDetailActivity::class.java)
                        notificationIntent.putExtra("idTransaksi", dataId)
                        notificationIntent.putExtra("from", "notif")
                        setNotification(notificationIntent, notifMessage.title, notifMessage.body)
                    }
                }
            }

        }
    }

    /**
     * On Android O and later, the channel notif_bisi is registered on every call before posting.
     * Registering an existing channel id again does not create a second channel.
     */
    private fun setNotification(intent: Intent, title: String?, messageBody: String?) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("notif_bisi", "bisi", NotificationManager.IMPORTANCE_HIGH)
            channel.description = ""
            channel.enableLights(true)
            channel.lightColor = ContextCompat.getColor(this, R.color.colorPrimary)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }
        // getID() is called here and again for notify, so the request code and the notification id
        // differ, for example 1 and 2. A distinct request code stops FLAG_UPDATE_CURRENT from
        // overwriting an earlier PendingIntent's extras. FLAG_ONE_SHOT lets the intent fire only
        // once.
        val pendingIntent = PendingIntent.getActivity(this, getID(), intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        // The same drawable serves as both the large and the small icon.
        val iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_notif)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, "notif_bisi")
            .setLargeIcon(iconBitmap)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        // A fresh id each time adds the notification beside earlier ones instead of replacing
        // them.
        notificationManager.notify(getID(), notificationBuilder.build())
    }

    /**
     * The counter lives in the companion, so ids keep rising across the service instances that
     * each message gets.
     */
    private fun getID(): Int {
        // The counter starts at 0, so the first id is 1; the increment stays atomic if messages
        // arrive on several threads.
        return notificationId.incrementAndGet()
    }

    /**
     * The notification id counter, and the keys read from the message's data map.
     */
    companion object {
        private val notificationId = AtomicInteger(0)
        const val DATA_ID = "data_id"
        const val NAME_SUB = "name_sub"
        const val NAME_KAT = "name_kat"
        const val GARDEN_TYPE = "garden_type"
        const val GARDEN_KAT_ID = "garden_kat_id"
        private const val CLICK_ACTION = "click_action"
    }

}
