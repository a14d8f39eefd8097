/*
 * Keys choosing which registered manager receives a dispatched action.
 */
package dev.openmobile.core

enum class ManagerType { NETWORK, UI, NOTIFICATION }
