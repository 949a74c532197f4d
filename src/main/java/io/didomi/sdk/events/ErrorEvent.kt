/*
 * Event subtype holding a mutable error message, which may be null.
 */
package io.didomi.sdk.events

class ErrorEvent(var errorMessage: String?) : Event()
