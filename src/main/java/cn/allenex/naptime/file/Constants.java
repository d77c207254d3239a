/*
 * Folder names for stored files; FileUtil joins several of them to the internal files directory to
 * build paths.
 */
package cn.allenex.naptime.file;

public class Constants {
    public static final String FIRMWARE_FILE = "firmware";
    public static final String MUSIC_FILE = "music";
    public static final String WHITE_NOISE_FILE="whitenoise";
    public static final String RECORD_RAW_FILE = "raw";
    public static final String RECORD_ANALYZED_FILE = "analyzed";
}
