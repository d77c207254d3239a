/*
 * Keeps the music playlist, the current track and a history of tracks reached through next, as a
 * lazily created singleton. MediaManager asks next or pre for the track to play, and the setters
 * replace the list and reset the current track so the following next starts at the first item.
 * setLiked saves or deletes a local copy of the current track under the name UrlHelper.getFileName
 * derives.
 */
package cn.allenex.naptime.player;

import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.model.Music;

import com.danikula.videocache.HttpProxyCacheServer;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class MusicProvider {
    private static MusicProvider mInstance;
    private List<Music> mMusics = new LinkedList<>();
    /**
     * Tracks reached through next, without repeats by music ID; pre does not add to it.
     */
    private List<Music> mHistoryMusics = new LinkedList<>();
    private Music mCurMusic;

    private MusicProvider() {

    }

    public static MusicProvider getInstance() {
        if (mInstance == null) {
            synchronized (MusicProvider.class) {
                if (mInstance == null) {
                    mInstance = new MusicProvider();
                }
            }
        }
        return mInstance;
    }

    public void addMusics(List<Music> musics) {
        mMusics.addAll(musics);
    }

    public void setMusics(List<Music> musics) {
        mMusics.clear();
        mCurMusic = null;
        mMusics.addAll(musics);
    }

    public void setMusic(Music music) {
        mMusics.clear();
        mCurMusic = null;
        mMusics.add(music);
    }

    public Music getCurMusic() {
        return mCurMusic;
    }

    public void addMusic(Music data) {
        mMusics.add(data);
    }

    public void clearHistoryMusics() {
        mHistoryMusics.clear();
    }

    public List<Music> getHistoryMusics() {
        return mHistoryMusics;
    }

    /**
     * Returns early when an entry with the same music ID, compared with ==, is already present;
     * null is ignored.
     */
    private void addHistoryMusic(Music music) {
        if (music != null) {
            for (Music data : mHistoryMusics) {
                if (data.getMusicID() == music.getMusicID()) {
                    return;
                }
            }
            Logger.d(music);
            mHistoryMusics.add(music);
        }
    }

    public Music next() {
        if (mMusics.isEmpty()) {
            return null;
        } else {
            if (mCurMusic == null) {
                mCurMusic = mMusics.get(0);
                addHistoryMusic(mCurMusic);
            }else{
                // indexOf uses equals. With three items and the current at index 2, the next is
                // index 0; if the current is not in the list, i is -1 and the first item is
                // chosen.
                int i = mMusics.indexOf(mCurMusic);
                if((mMusics.size()-1)>i){
                    mCurMusic = mMusics.get(i+1);
                }else{
                    mCurMusic = mMusics.get(0);
                }
                addHistoryMusic(mCurMusic);
            }
            return mCurMusic;
        }
    }

    public Music pre() {
        if (mMusics.isEmpty()) {
            return null;
        } else {
            if (mCurMusic == null) {
                mCurMusic = mMusics.get(0);
            }else{
                // No wraparound backwards: at index 0 the first item is returned again.
                int i = mMusics.indexOf(mCurMusic);
                if(i!=0){
                    mCurMusic = mMusics.get(i-1);
                }else{
                    mCurMusic = mMusics.get(0);
                }
            }
            return mCurMusic;
        }
    }

    /**
     * Liking copies the already cached file into the music directory when no copy exists yet; a
     * track not yet cached is copied later by the listener UrlHelper.getUrl registers. Unliking
     * deletes the local copy.
     */
    public void setLiked(boolean isLiked) {
        if (mCurMusic != null) {
            mCurMusic.setLiked(isLiked);
            String urlSrc = mCurMusic.getPath();
            String fileName = UrlHelper.getFileName(urlSrc);
            File file = new File(FileUtil.getMusicDir() + "/" + fileName);
            if (isLiked) {
                HttpProxyCacheServer proxy = CacheProxyServer.getInstance().getProxy();
                if (proxy.isCached(urlSrc)&&!file.exists()) {
                    try {
                        // Because the URL is cached, the proxy URL points at the cache file on
                        // disk, and its path is the copy source.
                        URL url = new URL(proxy.getProxyUrl(urlSrc));
                        FileUtil.copyFile(url.getPath(), file.getAbsolutePath());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
