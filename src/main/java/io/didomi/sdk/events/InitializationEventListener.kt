/*
 * Open EventListener subclass that callers can extend; it adds no members of its own.
 */
package io.didomi.sdk.events

open class InitializationEventListener : EventListener()
