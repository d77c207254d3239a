/*
 * Keeps liked music in the table looked up for MusicLike, handling its rows as Music objects.
 * create skips an insert when findById already returns a row with that music_id. find lists the
 * rows with the largest id first, and clearLike deletes every row with a positive music_id. Each
 * SQLException is printed, and the caller gets null or no change.
 */
package cn.allenex.naptime.persistence;

import android.content.Context;

import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.MusicLike;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class MusicLikeDao {
    private DataBaseHelper mHelper = null;
    private Dao<Music, Integer> mDaoOp = null;

    public MusicLikeDao(Context context) {
        try {
            mHelper = DataBaseHelper.getHelper(context);
            mDaoOp = mHelper.getDao(MusicLike.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void create(Music music) {
        try {
            // A failed lookup also returns null, so an insert is still attempted.
            Music settedMusic = findById(music.getMusicID());
            if (settedMusic == null) {
                mDaoOp.create(music);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteById(long id) {
        try {
            DeleteBuilder<Music, Integer> deleteBuilder = mDaoOp.deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("music_id", id);
            // This deletes every row with the given music_id, not just one.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Music> find() {
        List<Music> musicList = null;
        try {
            musicList = mDaoOp.queryBuilder().orderBy("id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return musicList;
    }

    public Music findById(long id) {
        Music music = null;
        try {
            // Only the first match is returned.
            List<Music> musicList = mDaoOp.queryBuilder().where().eq("music_id", id).query();
            if (musicList != null && !musicList.isEmpty()) {
                music = musicList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return music;
    }

    public void clearLike() {
        try {
            DeleteBuilder<Music, Integer> deleteBuilder = mDaoOp.deleteBuilder();
            Where<Music, Integer> where = deleteBuilder.where();
            where.gt("music_id", 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
