/*
 * Holds a message that Gson reads from JSON, with created_at mapped to createTick. Its compareTo
 * sorts messages newest first, so sorting a list puts the most recent message at the front.
 */
package cn.allenex.naptime.model

import com.google.gson.annotations.SerializedName

import java.util.Date

class Message : Comparable<Message> {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("title")
    var title: String? = null

    @SerializedName("summary")
    var summary: String? = null

    @SerializedName("body")
    var body: String? = null

    @SerializedName("thumb")
    var thumb: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("type")
    var type: String? = null

    /**
     * Starts as the moment of construction. A JSON object without created_at therefore yields the
     * time it was parsed.
     */
    @SerializedName("created_at")
    var createTick = Date()

    /**
     * Orders newest first: when other is later, this message sorts after it; equal times compare
     * equal.
     */
    override fun compareTo(other: Message): Int {
        return other.createTick.compareTo(createTick)
    }

    override fun toString(): String {
        return "Message(id=$id, title=$title, summary=$summary, body=$body, thumb=$thumb, url=$url, type=$type, createTick=$createTick)"
    }


}
