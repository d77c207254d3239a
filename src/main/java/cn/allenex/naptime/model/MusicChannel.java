/*
 * Holds one music channel parsed by Gson, with id, description, name, cover image and track count
 * from JSON plus two local flags, available and selected. Only the flags have setters; the other
 * fields come from Gson or from the four-argument constructor.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

public class MusicChannel {

    @SerializedName("id")
    private int id;

    @SerializedName("description")
    private String description;

    @SerializedName("name")
    private String name;

    /**
     * The JSON cover key lands here and is read back through getImageUrl.
     */
    @SerializedName("cover")
    private String image;

    @SerializedName("music_count")
    private int songsNum;

    /**
     * Gson builds instances through the no-arg constructor, so available starts true and selected
     * false unless the JSON has keys with these exact names.
     */
    private boolean available;

    private boolean selected;

    public MusicChannel() {
        available = true;
        selected = false;
    }

    /**
     * Leaves id at 0, since no parameter sets it.
     */
    public MusicChannel(String description, String name, int songsNum, String image) {
        this.available = true;
        this.selected = false;
        this.description = description;
        this.name = name;
        this.image = image;
        this.songsNum = songsNum;
    }

    public int getId() {
        return id;
    }

    public void setAvailable(boolean value) {
        available = value;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return image;
    }

    public int getSongsNum() {
        return songsNum;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "MusicChannel{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", image='" + image + '\'' +
                ", songsNum=" + songsNum +
                ", available=" + available +
                ", selected=" + selected +
                '}';
    }
}
