/*
 * Queries MediaStore for audio on external storage and turns each row flagged as music into a
 * Music holding its title and file path. A lazily created singleton exposes scanMusic. That method
 * walks the cursor row by row, reads the projected columns, skips rows whose music flag is zero
 * and closes the cursor after the last row.
 */
package cn.allenex.naptime.utils

import android.content.Context
import android.provider.MediaStore

import cn.allenex.naptime.model.Music

class LocalProvider {
    companion object {
        /**
         * SYNCHRONIZED lets only one thread run the initializer, so every caller gets the same
         * instance.
         */
        val instance: LocalProvider by lazy (mode = LazyThreadSafetyMode.SYNCHRONIZED) { LocalProvider() }
    }
    fun scanMusic(context: Context): List<Music> {
        val musicList = mutableListOf<Music>()
        val resolver = context.contentResolver
        // Selection and its arguments are null, so every external audio row comes back, sorted by
        // title key.
        val cursor = resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION
            ),
            null,
            null,
            MediaStore.Audio.Media.TITLE_KEY
        )
        // query can return null. In that case the method returns an empty list.
        if (null != cursor) {
            while (cursor.moveToNext()) {
                val isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC))
                // Rows whose IS_MUSIC value is zero are skipped, so only entries flagged as music
                // are added.
                if (isMusic != 0) {
                    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                    val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                    val artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                    val album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                    val albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                    val url = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                    val name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
                    // Each Music gets -1 as its first argument, then the title and the DATA path
                    // as its url.
                    musicList.add(Music(-1, title, url))
                }
            }
            cursor.close();
        }
        return musicList
    }
}
