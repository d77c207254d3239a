package cn.allenex.naptime.http;

import cn.allenex.naptime.Application;

import com.danikula.videocache.HttpProxyCacheServer;

/**
 * Holds the one music cache of the process (Application starts it). Players ask it for the URL to
 * play (HttpProxyCacheServer.getProxyUrl), which is the cached file once a song is cached.
 */
public class CacheProxyServer {
    private static CacheProxyServer mInstance;
    private HttpProxyCacheServer mProxy;

    public static CacheProxyServer getInstance() {
        if (mInstance == null) {
            synchronized (CacheProxyServer.class) {
                if (mInstance == null) {
                    mInstance = new CacheProxyServer();
                }
            }
        }
        return mInstance;
    }

    private CacheProxyServer() {
        mProxy = new HttpProxyCacheServer(Application.getInstance());
    }

    public HttpProxyCacheServer getProxy() {
        return mProxy;
    }
}
