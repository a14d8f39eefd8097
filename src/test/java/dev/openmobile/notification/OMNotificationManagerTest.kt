/*
 * Robolectric tests drive the notification manager only through OpenMobile.runAction. They check
 * posted notifications, their content intent, and log lines tagged OpenMobile. setUp reinitialises
 * OpenMobile before each test with a base URL on a free local port, which the registration test
 * serves with a Python stub. Registration results arrive asynchronously, so result polls the log
 * until enough lines appear.
 */
package dev.openmobile.notification

import android.app.NotificationManager
import dev.openmobile.core.*
import dev.openmobile.core.actions.NotificationsActions.*
import dev.openmobile.core.actions.UIActions
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class OMNotificationManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Binding port 0 yields a free port; the socket is closed right away so the stub server can
     * bind it later.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before fun setUp() = OpenMobile.init(context, "http://127.0.0.1:$port")

    private fun run(action: ActionType, attributes: Map<*, *>?) =
        OpenMobile.runAction(ManagerType.NOTIFICATION, action, attributes)

    private fun logs(text: String) = ShadowLog.getLogsForTag("OpenMobile").filter { it.msg.contains(text) }

    @Test fun showNotificationOpensThisApp() {
        run(SHOW_NOTIFICATION, mapOf("screen" to "class", "id" to 7))
        assertNotNull(notifications.getNotificationChannel("dev.openmobile.android"))
        val posted = notifications.activeNotifications.single()
        assertEquals("dev.openmobile.android", posted.tag)
        assertTrue(posted.notification.contentIntent.isActivity)
        val intent = Shadows.shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals(context.packageName, intent.`package`)
        // Extras are strings, so id 7 arrives as "7" and the concatenation gives "class7".
        assertEquals("class7", intent.getStringExtra("screen") + intent.getStringExtra("id"))
    }

    @Test fun handlePushMessageLogsAndPosts() {
        run(HANDLE_PUSH_MESSAGE, mapOf("json" to "{}"))
        assertEquals(1, notifications.activeNotifications.size)
        assertEquals(1, logs("Message :: {}").size)
    }

    @Test fun deregisterLogsTheDevice() {
        run(DEREGISTER_DEVICE_PUSH_TOKEN, mapOf("deviceId" to "d1"))
        assertEquals(1, logs("Deregister Device :: d1").size)
    }

    @Test fun nullAttributesUnmatchedActionAndMissingKeyDoNothing() {
        run(SHOW_NOTIFICATION, null)
        run(UIActions.BUILD_UI_INTENT, mapOf("json" to "{}"))
        run(DEREGISTER_DEVICE_PUSH_TOKEN, mapOf("userId" to "u1"))
        // logs("") matches every OpenMobile log line, so the sum is zero only if nothing was
        // posted and nothing was logged.
        assertEquals(0, notifications.activeNotifications.size + logs("").size)
    }

    @Test fun registrationsReachThePushServer() {
        val server = ProcessBuilder("python3", "stubs/push_server.py", "$port").start()
        try {
            // Blocks until the stub writes its first line before any registration is sent.
            server.inputStream.bufferedReader().readLine()
            run(REGISTER_DEVICE_PUSH_TOKEN, mapOf("token" to "t0", "deviceId" to "d0"))
            run(REGISTER_DEVICE_PUSH_TOKEN, mapOf("token" to "t1", "deviceId" to "d1", "userId" to "u1"))
            assertEquals(1, result(1).getInt("devices"))
            // The token contains a double quote, which must survive the JSON round trip to the
            // server and back.
            run(REGISTER_DEVICE_PUSH_TOKEN, mapOf("token" to "t\"2", "deviceId" to "d2", "userId" to "u2"))
            val stored = result(2)
            assertEquals(2, stored.getInt("devices"))
            assertEquals("t\"2", stored.getJSONObject("device_token").getString("token"))
        } finally {
            server.destroy()
        }
    }

    private fun result(count: Int): JSONObject {
        // Polls at most 200 times at 50 ms, about ten seconds, until count result lines exist. If
        // lines are still missing, the indexing below throws.
        for (i in 1..200) if (logs("token result").size < count) Thread.sleep(50)
        // The JSON is the text after the first ":: " in the count-th matching line.
        return JSONObject(logs("token result")[count - 1].msg.substringAfter(":: "))
    }
}
