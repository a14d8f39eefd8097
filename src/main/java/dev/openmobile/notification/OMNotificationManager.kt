/*
 * Routes notification actions from the ActionManager interface to handlers that either post a
 * local notification or send a device push token to the server. runAction dispatches on the action
 * type, pulls out the required attributes, and returns quietly when the map is null or a key is
 * missing. Token registration runs in a coroutine that posts JSON through the network manager.
 * Showing a notification and handling a push message both end in buildNotification, which asks the
 * UI manager for the tap intent.
 */
package dev.openmobile.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.R
import androidx.core.app.NotificationCompat

import dev.openmobile.core.ActionManager
import dev.openmobile.core.ActionType
import dev.openmobile.core.ManagerType
import dev.openmobile.core.OpenMobile
import dev.openmobile.core.actions.NetworkActions
import dev.openmobile.core.actions.NotificationsActions
import dev.openmobile.core.actions.UIActions

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class OMNotificationManager (private val context: Context) : ActionManager {

    /**
     * Actions that match no branch are ignored without logging.
     */
    override fun runAction(action: ActionType, attributes : Map<*, *>?) {

        if (action == NotificationsActions.SHOW_NOTIFICATION) {
            attributes?.let {
                buildNotification(attributes)
            }
        } else if (action == NotificationsActions.REGISTER_DEVICE_PUSH_TOKEN) {
            attributes?.let {
                // The elvis `return` exits runAction itself, so one missing key drops the whole
                // request. A present but non-String value throws ClassCastException at the casts
                // below.
                val token = attributes["token"] ?: return
                val deviceId = attributes["deviceId"] ?: return
                val userId = attributes["userId"] ?: return

                registerDevicePushToken(token as String, deviceId as String, userId as String)
            }
        } else if (action == NotificationsActions.HANDLE_PUSH_MESSAGE) {
            attributes?.let {
                handlePushMessage(attributes)
            }
        } else if (action == NotificationsActions.DEREGISTER_DEVICE_PUSH_TOKEN) {
            attributes?.let {
                val deviceId = attributes["deviceId"] ?: return
                deregisterDevicePushToken(deviceId as String)
            }
        }
    }

    private fun registerDevicePushToken(token: String, deviceId: String, userId: String) {

        Log.i("OpenMobile ", "Register token :: $token device :: $deviceId user :: $userId ")

        // launch returns at once, so runAction does not wait for the post or its result, and
        // failures surface only in the log line.
        GlobalScope.launch {
            // Values are JSON-quoted so they cannot break out of their string fields
            val body = """
            {
                "device_token": {
                    "user_id": ${JSONObject.quote(userId)},
                    "device_id": ${JSONObject.quote(deviceId)},
                    "token": ${JSONObject.quote(token)}
                }
            }
        """.trimIndent()

            // This map is passed as the attributes of NETWORK_POST.
            val requestData = mapOf(
                "path" to "/v1/device_tokens",
                "body" to body
            )

            val result =
                OpenMobile.runFutureAction(
                    ManagerType.NETWORK,
                    NetworkActions.NETWORK_POST,
                    requestData
                )

            Log.i("OpenMobile", "Register token result :: $result")
        }

    }

    private fun handlePushMessage(data: Map<*, *>) {
        Log.i("OpenMobile", "Message :: ${data["json"]}")
        buildNotification(data)
    }

    private fun deregisterDevicePushToken(deviceId: String) {
        Log.i("OpenMobile", "Deregister Device :: $deviceId")
    }

    private fun buildNotification(data: Map<*, *>) {
        val channelId = "dev.openmobile.android"
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val name = "open mobile"
        val descriptionText = "channel description"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, name, importance).apply {
            description = descriptionText
        }

        // Re-creating a channel with an existing id does not change its importance. Calling this
        // on every notification only refreshes the name and description.
        notificationManager.createNotificationChannel(channel)

        // The UI manager builds the intent opened by the notification.
        val intent = OpenMobile.runAction(ManagerType.UI, UIActions.BUILD_UI_INTENT, data) as Intent

        // Request code 0 makes every notification share one PendingIntent when the intents compare
        // equal. FLAG_UPDATE_CURRENT then replaces the extras with the newest ones, so older
        // notifications open with the latest data.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Title and text are fixed. The incoming data only shapes the intent opened on tap.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.notification_bg)
            .setContentTitle("Openmobile")
            .setContentText("Hola, ¡Tu clase de yoga comienza pronto!")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)

        // Drawn from 0 to 100000 inclusive, so notifications normally stack. If two draws match,
        // the later notification replaces the earlier one.
        val notificationId = (0..100000).random()

        with(notificationManager) {
            // The tag and the id together identify the notification for later updates or
            // cancellation.
            notify(channelId, notificationId, builder.build())
        }
    }
}
