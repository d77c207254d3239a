/*
 * Stores HistoryMusic rows that tie a music to a record id and carry a like flag.
 * updateLike(Music) inserts a history row with the music's id, like state, path and title when no
 * row has that music_id. Otherwise it delegates to updateLike(int, boolean), which rewrites
 * like_state on every row with that id. findLike reads the liked tracks back, and updateRecordId
 * moves rows from one record id to another. SQLExceptions are printed and not thrown.
 */
package cn.allenex.naptime.persistence;

import android.content.Context;

import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Music;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class MusicHistoryDao {
    private DataBaseHelper mHelper = null;
    private Dao<HistoryMusic, Integer> mDaoOp = null;

    public MusicHistoryDao(Context context) {
        try {
            mHelper = DataBaseHelper.getHelper(context);
            mDaoOp = mHelper.getDao(HistoryMusic.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void create(HistoryMusic history) {
        try {
            mDaoOp.create(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<HistoryMusic> findByRecordId(long recordId) {
        List<HistoryMusic> musicList = null;
        try {
            // The rows are sorted by id in descending order. The result is null after an
            // SQLException and empty when the record has no history.
            musicList = mDaoOp.queryBuilder().orderBy("id", false).where().eq("record_id", recordId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return musicList;
    }

    public List<HistoryMusic> findLike() {
        List<HistoryMusic> list = null;
        try {
            // Only music_id, title and url are filled in on the returned objects. distinct merges
            // rows whose three values match, so a track liked in several records appears once.
            list = mDaoOp.queryBuilder().distinct().selectColumns("music_id", "title", "url").orderBy("id", false).where().eq("like_state", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void updateLike(Music music) {
        try {
            // The existence check covers all records, not one record, so a music seen anywhere
            // counts as present.
            List<HistoryMusic> list = mDaoOp.queryBuilder().where().eq("music_id", music.getMusicID()).query();
            if (list == null || list.isEmpty()) {
                HistoryMusic history = new HistoryMusic();
                history.setMusicID(music.getMusicID());
                history.setLiked(music.isLiked());
                history.setPath(music.getPath());
                history.setTitle(music.getTitle());
                create(history);
            } else {
                // This path changes every history row for the music, so one like toggle applies
                // across all records.
                updateLike(music.getMusicID(), music.isLiked());
            }
        }catch (SQLException e)
        {
            e.printStackTrace();
        }

    }


    public void updateLike(int musicId, boolean liked) {
        try {
            UpdateBuilder<HistoryMusic, Integer> updateBuilder = mDaoOp.updateBuilder();
            // Example: musicId 7 with liked true sets like_state to true on each row whose
            // music_id is 7.
            updateBuilder.updateColumnValue("like_state", liked).where().eq("music_id", musicId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    public void resetLike(boolean liked) {
        try {
            UpdateBuilder<HistoryMusic, Integer> updateBuilder = mDaoOp.updateBuilder();
            // The gt 0 condition selects all rows with a positive music_id. Rows with a zero or
            // negative id keep their state, and calling with false clears all other likes.
            updateBuilder.updateColumnValue("like_state", liked).where().gt("music_id", 0);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void updateRecordId(long oldId,long newId) {

        try {
            UpdateBuilder<HistoryMusic, Integer> updateBuilder = mDaoOp.updateBuilder();
            // Every row under oldId moves to newId. Rows already under newId stay, so the two sets
            // merge.
            updateBuilder.updateColumnValue("record_id", newId).where().eq("record_id", oldId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
