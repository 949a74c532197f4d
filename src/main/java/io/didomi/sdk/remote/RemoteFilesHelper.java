package io.didomi.sdk.remote;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiExecutor;
import io.didomi.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to download and cache remote files, with a bundled fallback file.
 */
public class RemoteFilesHelper {

    /**
     * Package-visible and non-final so tests can shorten the wait.
     */
    @VisibleForTesting
    static long shortRetryDelay = 1000L;
    private static long longRetryDelay = 5000L;

    private SharedPreferences preferences;
    private AssetManager assetManager;
    private String cacheFilesPath;
    private ConnectivityHelper connectivityHelper;
    private HttpRequestHelper httpRequestHelper;

    /**
     * @param preferences an Android preferences for reading or writing the cache
     * @param assetManager an Android asset manager for reading the bundled "fallback" file
     * @param cacheFilesPath an Android cache folder for reading or writing the cache
     * @param connectivityHelper a connectivity helper object to check Internet connectivity
     * @param httpRequestHelper an HTTP requests helper object to fetch the remote file
     */
    public RemoteFilesHelper(SharedPreferences preferences, AssetManager assetManager,
                             String cacheFilesPath, ConnectivityHelper connectivityHelper,
                             HttpRequestHelper httpRequestHelper) {
        this.preferences = preferences;
        this.assetManager = assetManager;
        this.cacheFilesPath = cacheFilesPath;
        this.connectivityHelper = connectivityHelper;
        this.httpRequestHelper = httpRequestHelper;
    }

    private String getCacheFilePath(RemoteFile file) {
        return cacheFilesPath + File.separator + file.getCacheFileName();
    }

    /**
     * && binds tighter than ||. Refresh at once if updateCacheImmediately is set, or if the cache
     * file is missing, unless the timeout is 0 and the file is non-blocking. In that one case the
     * refresh is scheduled instead.
     */
    private boolean shouldRefreshCache(RemoteFile file, String cacheFilePath) {
        return file.isUpdateCacheImmediately() ||
                !(file.getUpdateTimeout() == 0 && !file.isBlockUntilUpdated()) &&
                        isCacheFileMissing(file, cacheFilePath);
    }

    private boolean isCacheFileMissing(RemoteFile file, String cacheFilePath) {
        return file.isCacheEnabled() &&
                getExistingCacheFile(cacheFilePath, file) == null;
    }

    /**
     * Lines are joined without separators. Returns null when caching is disabled or the file is
     * absent or unreadable.
     */
    public static String getContentFromCache(String cacheFilePath, RemoteFile remoteFile) {
        File file = getExistingCacheFile(cacheFilePath, remoteFile);
        if (file == null) {
            return null;
        }
        // The reader is closed on a read error too.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
            return content.toString();
        } catch (IOException ex) {
            Log.e("Error reading file " + cacheFilePath + " from cache", ex);
        }
        return null;
    }

    /**
     * Checks only that the file exists; an empty file still counts.
     */
    private static File getExistingCacheFile(String cacheFilePath, RemoteFile remoteFile) {
        if (!remoteFile.isCacheEnabled()) {
            return null;
        }
        File file = new File(cacheFilePath);
        if (file.exists()) {
            return file;
        }
        return null;
    }


    public static String getContentFromFallback(AssetManager assetManager, RemoteFile remoteFile) {
        if (!remoteFile.isFallbackEnabled()) {
            return null;
        }
        // Null is returned when the fallback is disabled or the asset cannot be read, so callers
        // must handle null.
        String fileContent = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open(remoteFile.getFallbackFilePathInAssets())));

            String line;
            while ((line = reader.readLine()) != null) {
                fileContent += line;
            }

            return fileContent;
        } catch (IOException ex) {
            Log.e("Unable to read the content of the file assets/" + remoteFile.getFallbackFilePathInAssets(), ex);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.e("Unable to close the stream reader for the file assets/" + remoteFile.getFallbackFilePathInAssets(), ex);
                }
            }
        }
        return null;
    }

    /**
     * doGetCall() is synchronous. The listener has already stored any content on the file by the
     * time the check below reads it.
     */
    private String fetchRemoteContent(final RemoteFile file, long cacheFileDate, boolean retry) {
        if (!file.isRemoteEnabled()) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        if (!connectivityHelper.isConnected()) {
            // When offline with retry, waits using short delays and no attempt cap. Otherwise
            // returns null.
            return retry ? waitForRemoteContent(file, cacheFileDate, startTime, false) : null;
        }
        httpRequestHelper.doGetCall(file.getRemoteFileURL(), new HttpResponseStringListener() {
            @Override
            public void onSuccess(String response) {
                // An empty body, for example a 304 reply, leaves the content unset, so the cached
                // copy stays.
                if (response == null || response.length() == 0) {
                    return;
                }
                // A body that fails to parse is dropped and never cached.
                if (file.getValidateRemoteFileAsJSON()) {
                    try {
                        new JSONObject(response);
                    } catch (JSONException ex) {
                        Log.e("Unable to parse the remote file " + file.getRemoteFileURL() + " as valid JSON", ex);
                        return;
                    }
                }
                file.setRemoteFileContent(response);
            }

            @Override
            public void onFailure(String response) {
                Log.e("Unable to download the remote file " + file.getRemoteFileURL());
                // The wait calls back with retry=false, so failures inside it never nest another
                // wait. Its result is picked up from the file below.
                if (retry) {
                    waitForRemoteContent(file, cacheFileDate, System.currentTimeMillis(), true);
                }
            }
        }, cacheFileDate);
        if (file.getRemoteFileContent() != null && file.getRemoteFileContent().length() > 0) {
            return file.getRemoteFileContent();
        }
        return null;
    }

    private String waitForRemoteContent(RemoteFile file, long cacheFileDate, long startTime, boolean retried) {
        String cacheFilePath = getCacheFilePath(file);

        // now wait for remote file to be fetched
        final int timeoutInMs = file.getUpdateTimeout();
        int retries = 0;
        // Stops once content is set, or after 5 attempts when retried. Otherwise it keeps going
        // while blocking, or while another short delay fits the timeout. With a 3000 ms timeout
        // and 1500 ms elapsed, 3000 > 2500 waits again; at 2100 ms, 3000 > 3100 stops. Blocking
        // without retry has no upper bound.
        while (file.getRemoteFileContent() == null && (!retried || retries < 5) &&
                (file.isBlockUntilUpdated() || timeoutInMs > 0 && timeoutInMs > System.currentTimeMillis() - startTime + shortRetryDelay)) {
            try {
                Thread.sleep(retried ? longRetryDelay : shortRetryDelay);
            } catch (InterruptedException ex) {
                Log.e("Error while waiting to update cache", ex);
            }
            Log.d("Retrying to update cache after " + (System.currentTimeMillis() - startTime) + "ms");
            fetchRemoteContent(file, cacheFileDate, false);
            retries++;
        }
        if (file.getRemoteFileContent() != null && file.getRemoteFileContent().length() > 0) {
            return file.getRemoteFileContent();
        }
        // Non-blocking files give up now and get a later refresh. That refresh sets
        // blockUntilUpdated, so it waits for the content.
        if (!file.isBlockUntilUpdated()) {
            scheduleCacheRefresh(cacheFilePath, file, cacheFileDate);
        }
        return null;
    }

    private void scheduleCacheRefresh(final String cacheFilePath,
                                      final RemoteFile file,
                                      final long cacheFileDate) {
        try {
            // Runs on the executor once the SDK is ready, not on the caller's thread. Setting
            // blockUntilUpdated changes the shared RemoteFile for later calls too.
            Didomi.getInstance().onReady(() -> DidomiExecutor.getInstance().execute(() -> {
                file.setBlockUntilUpdated(true);
                refreshCache(cacheFilePath, file, cacheFileDate);
            }));
        } catch (Exception ex) {
            Log.e("Error while requesting cache refresh : ", ex);
        }
    }

    private void refreshCache(String cacheFilePath, RemoteFile file, long cacheFileDate) {
        String remoteContent = getContentFromRemoteFile(file, cacheFileDate);
        // Nothing is written and the stored date is untouched, so the next expiry check tries
        // again.
        if (remoteContent == null || remoteContent.length() == 0) {
            Log.d("No remote content to update for " + file.getRemoteFileURL());
        } else {
            setContentToCache(preferences.edit(), cacheFilePath, file, remoteContent);
        }
    }

    /**
     * Sets the content of the cache with a given file content
     * @param editor a preference editor to modify the stored preferences values
     * @param cacheFilePath a cache file path
     * @param file a remote file used to update the cache
     * @param fileContent the remote file content itself
     */
    public static void setContentToCache(SharedPreferences.Editor editor,
                                         String cacheFilePath, RemoteFile file,
                                         String fileContent) {
        if (!file.isCacheEnabled()) {
            return;
        }
        // Overwrites the whole file. The date is stored only after a successful write and close,
        // so a failed write leaves the cache expired; the writer is closed either way.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(cacheFilePath))) {
            writer.write(fileContent);
            writer.close();
            editor.putLong(file.getCacheFileDateKey(), System.currentTimeMillis());
            editor.apply();
        } catch (IOException ex) {
            Log.e("Error writing cache file " + cacheFilePath, ex);
        }
    }

    /**
     * Returns the file content from cache (refreshed from the remote source if needed) or a bundled fallback
     * @param file the remote file to get the content of
     * @return the file content as a String
     */
    public String getContent(RemoteFile file) {
        // Without a URL only the bundled fallback is used; the cache is never read.
        if (file.getRemoteFileURL() == null || file.getRemoteFileURL().length() == 0) {
            return getContentFromFallback(assetManager, file);
        }
        String cacheFilePath = getCacheFilePath(file);
        // Refreshing first lets a synchronous refresh be seen by the read below. A scheduled
        // refresh only affects later calls.
        refreshCacheIfNeeded(cacheFilePath, file);
        String content = getContentFromCache(cacheFilePath, file);
        if (content != null) {
            return content;
        }
        return getContentFromFallback(assetManager, file);
    }

    public String getContentFromRemoteFile(RemoteFile file, long cacheFileDate) {
        return fetchRemoteContent(file, cacheFileDate, file.shouldRetryCacheUpdate());
    }

    public void refreshCacheIfNeeded(String cacheFilePath, RemoteFile file) {
        // Both a remote source and caching are needed before anything can be refreshed.
        if (!file.isRemoteEnabled() || !file.isCacheEnabled()) {
            return;
        }
        // 0 when never cached, which is always expired. It is also sent as If-Modified-Since,
        // where 0 omits the header.
        long cacheFileDate = preferences.getLong(file.getCacheFileDateKey(), 0);

        // refresh the cache if its last update is older than the expiration time
        long secondsSinceLastUpdate = (System.currentTimeMillis() - cacheFileDate) / DateUtils.SECOND_IN_MILLIS;
        // For example, a cache written 10 500 ms ago gives 10 s, which is not expired for an
        // expiration of 3600.
        if (secondsSinceLastUpdate >= file.getCacheFileExpirationInSeconds()) {
            // refresh right away when required, otherwise once the SDK is ready
            if (shouldRefreshCache(file, cacheFilePath)) {
                refreshCache(cacheFilePath, file, cacheFileDate);
            } else {
                scheduleCacheRefresh(cacheFilePath, file, cacheFileDate);
            }
        }
    }
}
