/*
 * Contract for handlers that run one action with optional attributes and return an untyped result.
 */
package dev.openmobile.core

interface ActionManager {
    fun runAction(action: ActionType, attributes: Map<*, *>?): Any?
}
