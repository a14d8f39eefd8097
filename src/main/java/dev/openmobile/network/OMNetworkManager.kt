/*
 * Sends a JSON POST to baseUrl plus the path attribute and returns the response body as text.
 * Other actions and null attributes return null.
 */
package dev.openmobile.network

import dev.openmobile.core.ActionManager
import dev.openmobile.core.ActionType
import dev.openmobile.core.actions.NetworkActions

import java.net.HttpURLConnection
import java.net.URL

class OMNetworkManager (private val baseUrl: String) : ActionManager {

    override fun runAction(action: ActionType, attributes: Map<*, *>?): Any? {
        if (action != NetworkActions.NETWORK_POST || attributes == null) return null
        // A missing path key appends the text null, because String plus a null Any gives "null".
        val connection = URL(baseUrl + attributes["path"]).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // A missing body likewise sends the literal text null.
        connection.outputStream.use { it.write(attributes["body"].toString().toByteArray()) }
        // For an HTTP error status, reading inputStream throws instead of returning the error
        // body.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
