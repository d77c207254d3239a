/*
 * Static helpers for the app's storage: paths under the internal files directory, reading files as
 * hex strings, appending hex-encoded recording data behind a header, saving HTTP response bodies
 * and keeping downloaded music. Recording data travels as hex strings that HexDump converts to and
 * from bytes. Music files are named from the song path through UrlHelper.getFileName, so
 * downloadMusic, isDownloaded and deleteMusic all address the same file; the Context comes from
 * the Application instance.
 */
package cn.allenex.naptime.file;

import android.content.Context;
import android.os.Environment;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.hardware.FileHelper;
import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.player.UrlHelper;

import com.danikula.videocache.HttpProxyCacheServer;
import com.allenex.hardware.hardware.HexDump;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Response;

public class FileUtil {


    /**
     * Only builds the path string, such as the files directory followed by /music; the writing
     * methods create the folder when needed.
     */
    public static String getMusicDir() {
        return getFilesDir() + "/" + Constants.MUSIC_FILE;
    }

    public static String getRecordRawDir() {
        return getFilesDir() + "/" + Constants.RECORD_RAW_FILE;
    }
    public static String getRecordAnalyzedDir() {
        return getFilesDir() + "/" + Constants.RECORD_ANALYZED_FILE;
    }
    public static String getFirmwareDir() {
        return getFilesDir() + "/" + Constants.FIRMWARE_FILE;
    }

    public static String getRecordRawExtention() {
        return ".raw";
    }
    public static String getRecordAnalyzedExtention() {
        return ".analyzed";
    }
    private static File getFilesDir() {
        return getContext().getFilesDir();
    }

    private static File getExternalFilesDir() {
        return getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    public static File getScreenShotDir() {
        // The slashes make this a nested folder inside the app's external Pictures directory; the
        // call returns null when external storage is unavailable.
        return getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Naptime/screenshot/");
    }

    private static File getExternalCacheDir() {
        return getContext().getExternalCacheDir();
    }

    private static Context getContext() {
        return Application.getInstance();
    }


    /**
     * Returns the resource's bytes as a hex string, or null after an IOException; the buffer is
     * sized by available().
     */
    public static String readRaw(Context context, int resId) {
        String res = null;
        try {
            InputStream in = context.getResources().openRawResource(resId);
            //获取文件的字节数
            int len = in.available();
            Logger.d("len = " + len);
            //创建byte数组
            byte[] buffer = new byte[len];
            //将文件中的数据读到byte数组中
            in.read(buffer);
            res = HexDump.toHexString(buffer);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns null for a missing file, otherwise its bytes as a hex string, the form writeFile
     * takes.
     */
    public static String readFile(String name) {
        File file = new File(name);
        String res = null;
        try {
            FileInputStream in = null;
            if (!file.exists()) {
                return null;
            } else {
                in = new FileInputStream(file);
            }
            //获取文件的字节数
            int len = in.available();
            //创建byte数组
            byte[] buffer = new byte[len];
            //将文件中的数据读到byte数组中
            in.read(buffer);
            res = HexDump.toHexString(buffer);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void writeFile(String fileName, String data, byte[] header) {
        File file = new File(fileName);

        try {
            FileOutputStream outputStream = new FileOutputStream(file, true);
            // Append mode keeps existing content, so a zero length means this is the first write
            // and the header goes in first.
            if (0 == file.length()) {
                outputStream.write(header);
            }
            // FileHelper.updateDataLength gets the file and the hex string before the decoded
            // bytes are appended.
            FileHelper.updateDataLength(file, data);
            byte[] bytes = HexDump.hexStringToByteArray(data);
            outputStream.write(bytes);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Makes sure the folder exists, then appends to the name plus .raw, writing the raw header on
     * first use; writeAnalyzedFile does the same with the analyzed folder, extension and header.
     */
    public static void writeRawFile(String fileName, String data) {
        File file = new File(FileUtil.getRecordRawDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        writeFile(FileUtil.getRecordRawDir() + "/" + fileName + FileUtil.getRecordRawExtention(), data, HexDump.hexStringToByteArray(FileHelper.getRawHeader()));
    }
    public static void writeAnalyzedFile(String fileName, String data) {
        File file = new File(FileUtil.getRecordAnalyzedDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        writeFile(FileUtil.getRecordAnalyzedDir() + "/" + fileName + FileUtil.getRecordAnalyzedExtention(), data, HexDump.hexStringToByteArray(FileHelper.getAnalyzedHeader()));
    }

    /**
     * Copies only when the source exists and the destination does not, keeping an existing
     * destination; the music folder is created first. Any exception deletes the destination, so a
     * failed copy leaves no partial file.
     */
    public static void copyFile(String srcUrl, String destUrl) {
        int byteSum = 0;
        File srcFile = new File(srcUrl);
        File destFile = new File(destUrl);
        try {
            if (srcFile.exists()) {

                File musicDir = new File(getMusicDir());
                if (!musicDir.exists()) {
                    musicDir.mkdirs();
                }

                if (!destFile.exists()) {
                    try (InputStream inStream = new FileInputStream(srcUrl); //读入原文件
                         FileOutputStream fs = new FileOutputStream(destUrl)) {
                        byte[] buffer = new byte[1444];
                        int byteread;
                        while ((byteread = inStream.read(buffer)) != -1) {
                            byteSum += byteread; //字节数 文件大小
                            fs.write(buffer, 0, byteread);
                        }
                    }
                } else {
                    Logger.d("music has already saved");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (destFile.exists()) {
                destFile.delete();
            }

        }

    }

    /**
     * Streams the body into dirPath/fileName in 2 KB chunks, creating the folder if needed. An
     * existing file is deleted first when isReset is true, otherwise kept with nothing written.
     * Both streams close in finally, and any IOException still reaches the caller.
     */
    public static void saveFile(Response response, String dirPath, String fileName, OnProgressListener listener, boolean isReset) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;

        try {
            is = response.body().byteStream();
            long total = response.body().contentLength();
            long sum = 0;
            File dir = new File(dirPath);

            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            if (file.exists()) {
                if (isReset) {
                    Logger.d("delete exists" + fileName);
                    file.delete();
                } else {
                    Logger.d("exists " + fileName);
                    return;
                }

            }
            fos = new FileOutputStream(file);

            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                if (listener != null) {
                    // Progress is the percent of contentLength written so far, e.g. 1024 of 4096
                    // bytes gives 25; 100L keeps the product in long so large files don't overflow
                    // int.
                    listener.onProgress((int) (100L * sum / total));
                }
            }
            fos.flush();

        } finally {
            if (is != null) is.close();
            if (fos != null) fos.close();
        }
    }

    public static void saveAnalyzedFile(Response response, String fileName) throws IOException {
        // An analyzed record already on disk is kept, not downloaded again.
        saveFile(response, FileUtil.getRecordAnalyzedDir(), fileName + FileUtil.getRecordAnalyzedExtention(), null, false);
    }

    public static void saveFirmware(Response response, String fileName) throws IOException {
        // isReset true makes a new firmware download replace a file of the same name.
        saveFile(response, FileUtil.getFirmwareDir(), fileName, null, true);
    }

    public static void saveMusic(Response response, String fileName, OnProgressListener listener) throws IOException {
        saveFile(response, FileUtil.getMusicDir(), fileName, listener, false);
    }

    /**
     * Returns true at once if the file exists. Otherwise it succeeds only when the proxy cache
     * holds the url: the path part of the URL from getProxyUrl is copied into the music folder,
     * and the result is whether the copy exists. Nothing is fetched over the network here.
     */
    public static boolean downloadMusic(Music music) {
        String urlSrc = music.getPath();
        String fileName = UrlHelper.getFileName(urlSrc);

        if (isDownloaded(music)) {
            return true;
        }
        File destFile = new File(getMusicDir() + "/" + fileName);
        HttpProxyCacheServer proxyCacheServer = CacheProxyServer.getInstance().getProxy();
        if (proxyCacheServer.isCached(urlSrc)) {
            try {
                URL url = new URL(proxyCacheServer.getProxyUrl(urlSrc));
                copyFile(url.getPath(), destFile.getAbsolutePath());
                return destFile.exists();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Uses the same name rule as isDownloaded; the delete result is ignored, so a missing file is
     * not an error.
     */
    public static void deleteMusic(Music music) {
        String urlSrc = music.getPath();
        String fileName = UrlHelper.getFileName(urlSrc);

        File downloadedFile = new File(getMusicDir() + "/" + fileName);
        downloadedFile.delete();
    }

    public static boolean isDownloaded(Music music) {
        String urlSrc = music.getPath();
        String fileName = UrlHelper.getFileName(urlSrc);
        File destFile = new File(getMusicDir() + "/" + fileName);
        return destFile.exists();
    }

    /**
     * saveFile calls it after each chunk written, with the percentage so far.
     */
    public interface OnProgressListener {
        void onProgress(int progress);
    }
}
