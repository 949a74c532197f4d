/*
 * Wraps android.util.Log under one tag and drops every message whose priority is below the mutable
 * level, which starts at INFO.
 */
package io.didomi.sdk

object Log {

    private const val LOG_TAG = "Didomi"

    @JvmStatic
    var level = android.util.Log.INFO

    @JvmStatic
    @JvmOverloads
    fun v(msg: String, th: Throwable? = null) {
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(LOG_TAG, msg, th)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun d(msg: String, th: Throwable? = null) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(LOG_TAG, msg, th)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String, th: Throwable? = null) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(LOG_TAG, msg, th)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String, th: Throwable? = null) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(LOG_TAG, msg, th)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String, th: Throwable? = null) {
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(LOG_TAG, msg, th)
        }
    }
}
