// Stand-in for AndroidVideoCache's com.danikula.videocache.CacheListener (the library can't be
// had here): told how much of a URL's file is cached.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
