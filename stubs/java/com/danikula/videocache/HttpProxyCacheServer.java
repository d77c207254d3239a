// Stand-in for AndroidVideoCache's com.danikula.videocache.HttpProxyCacheServer (the library
// can't be had here). The library runs a local proxy that plays a remote file while caching it on
// disk. This stand-in runs no proxy: asked for a URL not yet cached, it hands the download to
// OkHttp, caching the file on disk, and answers the remote URL itself to play meanwhile; once the
// file is cached it answers the cached file's file: URL (whose path is the file) and tells the
// URL's listeners 100 %.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpProxyCacheServer {
    private final File mCacheDir;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Map<String, List<CacheListener>> mListeners = new HashMap<>();
    private final Set<String> mDownloading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        mCacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        download(url);
        return url;
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        List<CacheListener> listeners = mListeners.get(url);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(url, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Named as the library names it: MD5 of the URL plus the URL's extension.
     */
    private File getCacheFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        String extension = path == null ? "" : getExtension(path);
        String name = ProxyCacheUtils.computeMD5(url);
        return new File(mCacheDir, TextUtils.isEmpty(extension) ? name : name + "." + extension);
    }

    /**
     * Only http(s) urls are cached; others are answered as they are, as the library does.
     */
    private synchronized void download(final String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null || !mDownloading.add(url)) {
            return;
        }
        mOkHttpClient.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finished(url, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                File cached = null;
                if (response.isSuccessful()) {
                    File file = getCacheFile(url);
                    File part = new File(file.getPath() + ".download");
                    mCacheDir.mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (part.renameTo(file)) {
                        cached = file;
                    }
                }
                response.close();
                finished(url, cached);
            }
        });
    }

    private void finished(String url, File cached) {
        List<CacheListener> listeners;
        synchronized (this) {
            mDownloading.remove(url);
            listeners = mListeners.containsKey(url) ? new ArrayList<>(mListeners.get(url)) : null;
        }
        if (cached != null && listeners != null) {
            for (CacheListener listener : listeners) {
                listener.onCacheAvailable(cached, url, 100);
            }
        }
    }

    /**
     * The extension of a file name, as the library keeps it (at most 4 characters), else "".
     */
    private static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot != -1 && name.length() - dot - 1 <= 4 ? name.substring(dot + 1) : "";
    }
}
