/*
 * Turns a Music path into a playable URL: a saved copy in the music directory if one exists, else
 * a caching proxy URL whose finished cache is copied there when the track is liked. File names are
 * the MD5 of the URL plus a short extension.
 */
package cn.allenex.naptime.player;

import android.text.TextUtils;

import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.model.Music;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.ProxyCacheUtils;
import com.orhanobut.logger.Logger;

import java.io.File;

public class UrlHelper {
    private static final int MAX_EXTENSION_LENGTH = 4;

    public static String getUrl(final Music music) {
        final String urlSrc = music.getPath();
        String fileName = getFileName(urlSrc);
        final File file = new File(FileUtil.getMusicDir() + "/" + fileName);
        if (file.exists()) {
            Logger.d("file exists");
            return file.toURI().toString();
        }
        HttpProxyCacheServer proxy = CacheProxyServer.getInstance().getProxy();
        proxy.registerCacheListener(new CacheListener() {
            @Override
            public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                if (music.isLiked() && 100 == percentsAvailable) {
                    FileUtil.copyFile(cacheFile.getAbsolutePath(), file.getAbsolutePath());
                }
            }
        }, urlSrc);

        return proxy.getProxyUrl(urlSrc);
    }

    public static String getFileName(String url) {
        String extension = getExtension(url);
        String name = ProxyCacheUtils.computeMD5(url);
        return !TextUtils.isEmpty(extension) ?
                name + "." + extension :
                name;
    }

    private static String getExtension(String url) {
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        // The extension is kept only when the last dot follows the last slash and at most four
        // characters follow it: for "a/b.mp3" 3 plus 6 exceeds the length 7, giving "mp3", while
        // "a/b.flac1" gives "".
        return dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + MAX_EXTENSION_LENGTH > url.length() ?
                url.substring(dotIndex + 1, url.length()) : "";
    }
}
