/*
 * Marker interface letting managers accept action enums of any kind.
 */
package dev.openmobile.core

interface ActionType
