/*
 * Models one sleep recording that Gson maps to and from JSON and ORMLite stores in tb_records,
 * holding timing, sleep-stage durations, scores and the music used. Two persisted fields carry no
 * @SerializedName: mDeviceId and mFlag, an integer whose low three bits mark deletion, raw upload
 * and analyzed upload. The flag getters decode those bits by reading characters of the binary
 * string, while the flag setters only OR bits in. Start time can be formatted in UTC or in the
 * default time zone, and equals and hashCode cover the same subset of fields.
 */
package cn.allenex.naptime.model;

import cn.allenex.naptime.utils.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@DatabaseTable(tableName = "tb_records")
public class Record {

    /**
     * Ordinals double as bit values: fail is 0 and succ is 1, so reordering the constants changes
     * what stored flags mean.
     */
    public enum SYN {
        fail, succ
    }

    /**
     * normal is 0 and delete is 1, matching the lowest bit of mFlag; the order matters for the
     * same reason.
     */
    public enum Flag {
        normal, delete
    }

    /**
     * Local row key; the server's id is held in mRecordID.
     */
    @DatabaseField(generatedId = true)
    private int mID;

    /**
     * Unique in the table, so a second row with the same record_id is rejected by the database.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "record_id", unique = true)
    private long mRecordID;

    @SerializedName("user_id")
    @DatabaseField(columnName = "user_id")
    private long mUserID;

    @SerializedName("start_time")
    @DatabaseField(columnName = "start_time")
    private Date mStartTime;

    @SerializedName("duration")
    // seconds
    @DatabaseField(columnName = "duration")
    private int mDuration;

    @SerializedName("sleep_heavy_duration")
    @DatabaseField(columnName = "sleep_heavy_duration")
    private int mSleepHeavyDuration;

    @SerializedName("sleep_light_duration")
    @DatabaseField(columnName = "sleep_light_duration")
    private int mSleepLightDuration;

    @SerializedName("sober_duration")
    @DatabaseField(columnName = "sober_duration")
    private int mSoberDuration;

    @SerializedName("sleep_degree")
    @DatabaseField(columnName = "sleep_degree")
    private short mSleepDegree;

    @SerializedName("relax_degree")
    @DatabaseField(columnName = "relax_degree")
    private short mRelaxDegree;

    @SerializedName("score")
    @DatabaseField(columnName = "score")
    private short mScore;

    @SerializedName("alarm_clock_mode")
    @DatabaseField(columnName = "clock_mode")
    private short mClockMode;

    @SerializedName("user_quality")
    @DatabaseField(columnName = "quality")
    private short mQuality;

    /**
     * The persisted music column, distinct from mMusics, which travels only through JSON and is
     * not stored.
     */
    @SerializedName("music")
    @DatabaseField(columnName = "music")
    private String mMusic;

    @SerializedName("musics")
    private List<Music> mMusics;


    @SerializedName("version")
    @DatabaseField(columnName = "version")
    private String mVersion;

    @DatabaseField(columnName = "device_id")
    private String mDeviceId;

    /**
     * Starts at 0, meaning normal with nothing uploaded. Bit 0 is the delete flag, bit 1 raw
     * upload, bit 2 analyzed upload.
     */
    @DatabaseField(columnName = "flag")
    private int mFlag = Flag.normal.ordinal();

    /**
     * Defaults to the time the object is created; Gson overwrites it only when updated_at is
     * present.
     */
    @SerializedName("updated_at")
    @DatabaseField(columnName = "updated_at")
    private Date mUpdateTick = new Date();

    public int getID() {
        return mID;
    }

    public void setID(int ID) {
        this.mID = ID;
    }

    public long getRecordID() {
        return mRecordID;
    }

    public void setRecordID(long recordID) {
        this.mRecordID = recordID;
    }

    public long getUserID() {
        return mUserID;
    }

    public void setUserID(long userID) {
        this.mUserID = userID;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * Formats with a fresh SimpleDateFormat forced to UTC, so the text does not depend on the
     * device's zone; mStartTime must be set.
     */
    public String getStartTimeFormatUTC(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(mStartTime);
    }

    /**
     * Uses the default time zone and only dashes between fields, so the result has no spaces or
     * colons.
     */
    public String getRecordFileName() {
        return getStartTimeFormat("yyyy-MM-dd-HH-mm-ss");
    }

    /**
     * Creating the formatter per call means no SimpleDateFormat instance, which is not
     * thread-safe, is shared between calls; the default time zone applies.
     */
    public String getStartTimeFormat(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(mStartTime);
    }

    public void setStartTime(Date startTime) {
        this.mStartTime = startTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     * Integer division truncates: 119 seconds gives 1.
     */
    public int getDurationInMinute() {
        return mDuration / 60;
    }

    public int getSoberDuration() {
        return mSoberDuration;
    }

    public void setSoberDuration(int soberDuration) {
        this.mSoberDuration = soberDuration;
    }

    public int getSleepLightDuration() {
        return mSleepLightDuration;
    }

    public void setSleepLightDuration(int sleepLightDuration) {
        this.mSleepLightDuration = sleepLightDuration;
    }

    public int getSleepHeavyDuration() {
        return mSleepHeavyDuration;
    }

    public void setSleepHeavyDuration(int sleepHeavyDuration) {
        this.mSleepHeavyDuration = sleepHeavyDuration;
    }

    public short getSleepDegree() {
        return mSleepDegree;
    }

    public void setSleepDegree(short sleepDegree) {
        this.mSleepDegree = sleepDegree;
    }

    public short getRelaxDegree() {
        return mRelaxDegree;
    }

    public void setRelaxDegree(short relaxDegree) {
        this.mRelaxDegree = relaxDegree;
    }

    public short getScore() {
        return mScore;
    }

    public void setScore(short score) {
        this.mScore = score;
    }

    public short getClockMode() {
        return mClockMode;
    }

    public void setClockMode(short clockMode) {
        this.mClockMode = clockMode;
    }

    public short getQuality() {
        return mQuality;
    }

    public void setQuality(short quality) {
        this.mQuality = quality;
    }

    public String getMusic() {
        return mMusic;
    }

    public void setMusic(String music) {
        this.mMusic = music;
    }

    public void setMusics(List<Music> data) {
        mMusics = data;
    }

    public List<Music> getMusics() {
        return mMusics;
    }

    /**
     * Joins each music ID with commas in list order, e.g. IDs 3 and 17 give "3,17"; a null or
     * empty list gives an empty string. The empty-string test marks the first item, because every
     * appended ID adds at least one character.
     */
    public String getMusicsFormat() {
        String musicsFormat = "";
        if (mMusics != null){
            for (Music music : mMusics) {
                if (musicsFormat.equals("")) {
                    musicsFormat = "" + music.getMusicID();
                } else {
                    musicsFormat = musicsFormat + "," + music.getMusicID();
                }
            }
        }
        return musicsFormat;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    /**
     * Reads the last character of the binary form of mFlag, which is bit 0, and uses it as the
     * Flag ordinal; for mFlag 5 the string is "101", and the last digit 1 gives delete.
     */
    public Flag getIsDelete() {
        String flag = Integer.toBinaryString(mFlag);
        int isDelete = Integer.valueOf(StringUtil.substring(flag, flag.length()-1, flag.length()));
        return Flag.values()[isDelete];
    }

    /**
     * ORs the ordinal into bit 0; OR cannot clear a bit, so passing normal leaves an existing
     * delete mark in place.
     */
    public void setIsDelete(Flag flag) {
        mFlag = flag.ordinal() | mFlag;
    }

    /**
     * Reads the second-to-last binary digit, bit 1; for mFlag 3 ("11") it gives succ.
     */
    public SYN getIsRawUploaded() {
        String flag = Integer.toBinaryString(mFlag);
        int isUploaded = Integer.valueOf(StringUtil.substring(flag, flag.length()-2, flag.length()-1));
        return Record.SYN.values()[isUploaded];
    }

    /**
     * Shift binds tighter than OR, so this ORs the ordinal moved up to bit 1: succ on mFlag 1
     * gives 3.
     */
    public void setIsRawUploaded(SYN syn) {
        mFlag = mFlag | syn.ordinal() << 1;
    }

    /**
     * Reads bit 2, the third digit from the right; for mFlag 7 ("111") it gives succ.
     */
    public Record.SYN getIsAnalyzedUploaded() {
        String flag = Integer.toBinaryString(mFlag);
        int isUploaded = Integer.valueOf(StringUtil.substring(flag, flag.length()-3, flag.length()-2));
        return Record.SYN.values()[isUploaded];
    }

    /**
     * ORs the ordinal into bit 2; after all three setters are passed their 1 values, mFlag is 7.
     * As with the other setters, a 1 bit is never cleared here.
     */
    public void setIsAnalyzedUploaded(SYN syn) {
        mFlag = mFlag | syn.ordinal() << 2;
    }

    public int getFlag() {
        return mFlag;
    }

    public Date getUpdateTick() {
        return mUpdateTick;
    }

    public void setUpdateTick(Date updateTick) {
        this.mUpdateTick = updateTick;
    }


    /**
     * Compares row ID, server ID, user, start time, durations, degrees, score, clock mode,
     * quality, music string and version; mMusics, mDeviceId, mFlag and mUpdateTick are ignored.
     * Because mID is included, a record before insert (mID 0) differs from the same record after
     * ORMLite assigns its key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Record record = (Record) o;

        return mID == record.mID
                && mRecordID == record.mRecordID
                && mUserID == record.mUserID
                && (mStartTime != null ? mStartTime.equals(record.mStartTime) : record.mStartTime == null)
                && mDuration == record.mDuration
                && mSoberDuration == record.mSoberDuration
                && mSleepLightDuration == record.mSleepLightDuration
                && mSleepHeavyDuration == record.mSleepHeavyDuration
                && mSleepDegree == record.mSleepDegree
                && mRelaxDegree == record.mRelaxDegree
                && mScore == record.mScore
                && mClockMode == record.mClockMode
                && mQuality == record.mQuality
                && (mMusic != null ? mMusic.equals(record.mMusic) : record.mMusic == null)
                && (mVersion != null ? mVersion.equals(record.mVersion) : record.mVersion == null);

    }

    /**
     * Mixes exactly the fields equals compares, using the 31 multiplier and folding each long's
     * halves by XOR, so equal records hash alike.
     */
    @Override
    public int hashCode() {
        int result = mID;
        result = 31 * result + (int) (mRecordID ^ (mRecordID >>> 32));
        result = 31 * result + (int) (mUserID ^ (mUserID >>> 32));
        result = 31 * result + (mStartTime != null ? mStartTime.hashCode() : 0);
        result = 31 * result + mDuration;
        result = 31 * result + mSoberDuration;
        result = 31 * result + mSleepLightDuration;
        result = 31 * result + mSleepHeavyDuration;
        result = 31 * result + (int) mSleepDegree;
        result = 31 * result + (int) mRelaxDegree;
        result = 31 * result + (int) mScore;
        result = 31 * result + (int) mClockMode;
        result = 31 * result + (int) mQuality;
        result = 31 * result + (mMusic != null ? mMusic.hashCode() : 0);
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        return result;
    }

    /**
     * Prints mMusics through the list's own toString, and includes mFlag and mUpdateTick, which
     * equals ignores.
     */
    @Override
    public String toString() {
        return "Record{" +
                "mID=" + mID +
                ", mRecordID=" + mRecordID +
                ", mUserID=" + mUserID +
                ", mStartTime=" + mStartTime +
                ", mDuration=" + mDuration +
                ", mSoberDuration=" + mSoberDuration +
                ", mSleepLightDuration=" + mSleepLightDuration +
                ", mSleepHeavyDuration=" + mSleepHeavyDuration +
                ", mSleepDegree=" + mSleepDegree +
                ", mRelaxDegree=" + mRelaxDegree +
                ", mScore=" + mScore +
                ", mClockMode=" + mClockMode +
                ", mQuality=" + mQuality +
                ", mMusic='" + mMusic + '\'' +
                ", mMusics='" + mMusics + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mFlag='" + mFlag + '\'' +
                ", mUpdateTick='" + mUpdateTick + '\'' +
                '}';
    }
}
