package com.melmero.reflective.videocache;

import java.io.File;

/**
 * Told how much of a url's cache file is filled, as the proxy fetches it from the origin.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
