/*
 * Keeps a table of downloaded Music rows through an ORMLite DAO that the constructor takes from
 * the shared DataBaseHelper. create inserts a row only when findById finds no row with the same
 * music_id, and find lists the rows with the largest id first. Each method catches SQLException
 * and prints it, so callers get null or no change instead of an exception.
 */
package cn.allenex.naptime.persistence;

import android.content.Context;

import cn.allenex.naptime.model.Music;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 用于记录已下载的音频列表.
 */

public class MusicDownloadedDao {

    private DataBaseHelper mHelper = null;
    private Dao<Music, Integer> mDaoOp = null;

    /**
     * The fields stay null when the helper or DAO lookup throws, and the methods below then run
     * against a null mDaoOp.
     */
    public MusicDownloadedDao(Context context) {
        try {
            mHelper = DataBaseHelper.getHelper(context);
            mDaoOp = mHelper.getDao(Music.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void create(Music music) {
        try {
            // findById also returns null after an SQLException, so a failed lookup still goes on
            // to the insert.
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
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Music> find() {
        List<Music> musicList = null;
        try {
            // The rows are sorted by id in descending order. The result is null after a failure
            // and an empty list when the table is empty.
            musicList = mDaoOp.queryBuilder().orderBy("id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return musicList;
    }

    public Music findById(long id) {
        Music music = null;
        try {
            // Only the first matching row is returned, so any other rows with the same music_id
            // are ignored.
            List<Music> musicList = mDaoOp.queryBuilder().where().eq("music_id", id).query();
            if (musicList != null && !musicList.isEmpty()) {
                music = musicList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return music;
    }
}
