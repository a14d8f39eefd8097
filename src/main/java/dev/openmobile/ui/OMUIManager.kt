/*
 * Builds a main-action Intent limited to the host app's package and copies every attribute into a
 * string extra. Any other action returns null.
 */
package dev.openmobile.ui

import android.content.Context
import android.content.Intent

import dev.openmobile.core.ActionManager
import dev.openmobile.core.ActionType
import dev.openmobile.core.actions.UIActions

class OMUIManager (private val context: Context) : ActionManager {

    override fun runAction(action: ActionType, attributes: Map<*, *>?): Any? {
        if (action != UIActions.BUILD_UI_INTENT) return null
        val intent = Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        // Null keys or values become the string "null".
        attributes?.forEach { (key, value) -> intent.putExtra(key.toString(), value.toString()) }
        return intent
    }
}
