/*
 * Action enums grouped by the manager type that receives them, each implementing ActionType for
 * dispatch.
 */
package dev.openmobile.core.actions

import dev.openmobile.core.ActionType

enum class NotificationsActions : ActionType {
    SHOW_NOTIFICATION, REGISTER_DEVICE_PUSH_TOKEN, HANDLE_PUSH_MESSAGE, DEREGISTER_DEVICE_PUSH_TOKEN
}

enum class NetworkActions : ActionType { NETWORK_POST }

enum class UIActions : ActionType { BUILD_UI_INTENT }
