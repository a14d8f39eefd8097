/*
 * Central dispatcher: init builds one manager per ManagerType, and runAction routes an action to
 * the manager stored under its type. The map is swapped whole and kept volatile, so other threads
 * see a reinitialisation. Before init every call returns null.
 */
package dev.openmobile.core

import android.content.Context

import dev.openmobile.network.OMNetworkManager
import dev.openmobile.notification.OMNotificationManager
import dev.openmobile.ui.OMUIManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OpenMobile {

    @Volatile
    private var managers = mapOf<ManagerType, ActionManager>()

    fun init(context: Context, baseUrl: String) {
        managers = mapOf(
            ManagerType.NETWORK to OMNetworkManager(baseUrl),
            ManagerType.UI to OMUIManager(context),
            ManagerType.NOTIFICATION to OMNotificationManager(context)
        )
    }

    /**
     * An unknown type yields null, as does any manager that ignores the action.
     */
    fun runAction(type: ManagerType, action: ActionType, attributes: Map<*, *>?): Any? =
        managers[type]?.runAction(action, attributes)

    /**
     * Runs the same blocking dispatch on the IO dispatcher for suspending callers.
     */
    suspend fun runFutureAction(type: ManagerType, action: ActionType, attributes: Map<*, *>?): Any? =
        withContext(Dispatchers.IO) { runAction(type, action, attributes) }
}
