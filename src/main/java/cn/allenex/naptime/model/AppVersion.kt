/*
 * Holds version information that Gson reads from JSON fields of the same names. Each field starts
 * as an empty string and keeps it when the field is absent.
 */
package cn.allenex.naptime.model

import com.google.gson.annotations.SerializedName

class AppVersion {
    @SerializedName("version")
    var version: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("detail")
    var detail: String = ""

    @SerializedName("level")
    var level: String = ""

    @SerializedName("url")
    var url: String = ""

    /**
     * Names the expected level values. The constructor argument is not kept as a property, so only
     * the constant names carry the value.
     */
    enum class Level(level: String) {
        unsupported("unsupported"),
        suggested("suggested"),
        positive("positive")
    }

    override fun toString(): String {
        return "AppVersion(version='$version', title='$title', detail='$detail', level='$level', url='$url')"
    }

}
