package io.didomi.sdk.remote

class RemoteFile
/**
 * The constructor will automatically build the [cacheFileDateKey]
 * value from [cacheFileName].
 */
@JvmOverloads constructor(val remoteFileURL: String?, val validateRemoteFileAsJSON: Boolean, val cacheFileName: String?, val cacheFileExpirationInSeconds: Int, val fallbackFilePathInAssets: String?,
    /**
     * Whether the cache is updated immediately with the content downloaded from [remoteFileURL].
     */
    val isUpdateCacheImmediately: Boolean = true,
    /**
     * Timeout for the update from [remoteFileURL]; a positive value makes
     * [shouldRetryCacheUpdate] return true.
     */
    val updateTimeout: Int = 0,
    /**
     * Whether to block until the content of [remoteFileURL] has been updated; if true,
     * [shouldRetryCacheUpdate] returns true.
     */
    var isBlockUntilUpdated: Boolean = false) {
    // Computed once, so later changes cannot reach it; "cfg.json" gives
    // "Didomi_CacheDate_cfg.json", and a null name appends "null".
    val cacheFileDateKey: String = CACHE_DATE_PREFIX + this.cacheFileName

    var remoteFileContent: String? = null

    fun shouldRetryCacheUpdate(): Boolean {
        // Reads the current isBlockUntilUpdated, which may change after construction; a zero or
        // negative timeout alone never triggers a retry.
        return isBlockUntilUpdated || updateTimeout > 0
    }

    // Null and empty names both disable the cache; the same rule applies below.
    val isCacheEnabled: Boolean
        get() = !cacheFileName.isNullOrEmpty()

    val isRemoteEnabled: Boolean
        get() = !remoteFileURL.isNullOrEmpty()

    val isFallbackEnabled: Boolean
        get() = !fallbackFilePathInAssets.isNullOrEmpty()

    companion object {
        private const val CACHE_DATE_PREFIX = "Didomi_CacheDate_"
    }
}
