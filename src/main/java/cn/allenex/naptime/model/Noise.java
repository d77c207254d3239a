/*
 * Immutable holder of a noise entry's id, title and path, all fixed in the constructor, with no
 * JSON or database mapping.
 */
package cn.allenex.naptime.model;

public class Noise {
    private int mID;
    private String mTitle;
    private String mPath;

    public Noise(int id, String title, String path) {
        mID = id;
        mTitle = title;
        mPath = path;
    }

    public int getID() {
        return mID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mPath;
    }
}
