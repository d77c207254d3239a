/*
 * Represents a track that Gson fills from JSON and ORMLite persists in tb_downloaded, with
 * subclasses reusing the same columns for their own tables. Two identifiers coexist: a database
 * row id and the track id received as the JSON id key.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_downloaded")
public class Music {

    /**
     * Generated row key, separate from mMusicID, which carries the JSON id; the three-argument
     * constructor leaves it 0 until ORMLite assigns it on insert.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int mID;

    @SerializedName("id")
    @DatabaseField(columnName = "music_id")
    private int mMusicID;

    @SerializedName("name")
    @DatabaseField(columnName = "title")
    private String mTitle;

    /**
     * The JSON url key and the url column are exposed through getPath and setPath.
     */
    @SerializedName("url")
    @DatabaseField(columnName = "url")
    private String mPath;

    /**
     * Stored in the database only, with no JSON key of its own; both constructors leave it false.
     */
    @DatabaseField(columnName = "like_state")
    private boolean mIsLiked;

    public Music() {}

    public Music(int id, String title, String path) {
        this.mMusicID = id;
        this.mTitle = title;
        this.mPath = path;
        this.mIsLiked = false;
    }

    public int getID() {
        return mID;
    }

    public void setID(int ID) {
        this.mID = ID;
    }

    public int getMusicID() {
        return mMusicID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isLiked() {
        return mIsLiked;
    }

    public void setLiked(boolean liked) {
        this.mIsLiked = liked;
    }

    public void setMusicID(int musicID) {
        this.mMusicID = musicID;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public String toString() {
        return "Music{" +
                "mMusicID=" + mMusicID +
                ", mTitle='" + mTitle + '\'' +
                ", mPath='" + mPath + '\'' +
                ", mIsLiked=" + mIsLiked +
                '}';
    }
}
