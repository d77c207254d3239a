/*
 * Manages Record rows identified by the pair record_id and user_id, each with a start_time and an
 * isDelete flag. Deletion on the listing side works by flag: listByUserId and listDeleteByUserId
 * both read all of a user's records, newest start_time first, and split them by Record.Flag. Both
 * return null rather than an empty list. Rows with a negative record_id are returned by
 * listNeedUploadByUserId, and updateRecordId swaps an id for a new one, as
 * MusicHistoryDao.updateRecordId does for history rows. SQLExceptions are printed and swallowed.
 */
package cn.allenex.naptime.persistence;

import android.content.Context;

import cn.allenex.naptime.model.Record;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordDao {

    private DataBaseHelper mHelper = null;
    private Dao<Record, Integer> mRecordDaoOp = null;


    public RecordDao(Context context) {
        try {
            mHelper = DataBaseHelper.getHelper(context);
            mRecordDaoOp = mHelper.getDao(Record.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void create(Record record) {
        try {
            // Uniqueness holds per pair, so the same record_id under another user is stored as a
            // separate row. If the query throws, nothing is inserted.
            List<Record> oldRecords = mRecordDaoOp.queryBuilder().where().eq("record_id", record.getRecordID()).and().eq("user_id", record.getUserID()).query();
            if (oldRecords == null || oldRecords.size() == 0) {
                mRecordDaoOp.create(record);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private List<Record> listAll(long userid) {
        List<Record> list = null;
        try {
            // The records are sorted by start_time in descending order, newest first. The result
            // is null after an SQLException.
            list = mRecordDaoOp.queryBuilder().orderBy("start_time", false).where().eq("user_id", userid).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Record> listByUserId(long userid) {
        List<Record> records = listAll(userid);
        if (records == null || records.isEmpty()) {
            // Callers must check for null, which this returns both when the user has no records
            // and when none match the flag.
            return null;
        }
        List<Record> filterRecords = new ArrayList<>();
        for (Record eachRecord : records) {
            // A record whose flag is neither normal nor delete shows up in neither this list nor
            // listDeleteByUserId.
            if (eachRecord.getIsDelete() == Record.Flag.normal) {
                filterRecords.add(eachRecord);
            }
        }
        if (filterRecords.isEmpty()) {
            filterRecords = null;
        }
        return filterRecords;
    }

    public List<Record> listDeleteByUserId(long userid) {
        List<Record> records = listAll(userid);
        if (records == null || records.isEmpty()) {
            return null;
        }
        List<Record> filterRecords = new ArrayList<>();
        for (Record eachRecord : records) {
            if (eachRecord.getIsDelete() == Record.Flag.delete) {
                filterRecords.add(eachRecord);
            }
        }
        if (filterRecords.isEmpty()) {
            filterRecords = null;
        }
        return filterRecords;
    }

    public List<Record> listNeedUploadByUserId(long userId) {
        List<Record> records = null;
        try {
            // Only negative record_ids match, sorted by start_time in ascending order. Example:
            // ids -3, -1 and 5 yield -3 and -1, earliest first.
            records = mRecordDaoOp.queryBuilder().orderBy("start_time", true).where().eq("user_id", userId).and().lt("record_id", 0).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return records;
    }

    public Record findByRecordId(long userId, long recordId) {
        List<Record> records = null;
        try {
            records = mRecordDaoOp.queryBuilder().where().eq("user_id", userId).and().eq("record_id", recordId).query();
            // When several rows match, the first one is returned.
            if (records.isEmpty()) {
                return null;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return records.get(0);
    }

    public Record findByRecord(Record record) {
        List<Record> records = null;
        try {
            // This matches on user and exact start_time instead of record_id, so it can find a row
            // whose record_id has since changed.
            records = mRecordDaoOp.queryBuilder().where().eq("user_id", record.getUserID()).and().eq("start_time", record.getStartTime()).query();
            if (records.isEmpty()) {
                return null;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return records.get(0);
    }

    public Record findNewestRecord(long userId) {
        // listByUserId already keeps only normal records, newest first, so the loop returns its
        // first element. The result is null when the user has none.
        List<Record> records = listByUserId(userId);
        if (records != null && !records.isEmpty()) {
            for (Record eachRecord : records) {
                if (eachRecord.getIsDelete() == Record.Flag.normal) {
                    return eachRecord;
                }
            }
        }
        return null;
    }

    public void deleteByUserId(long userid) {
        try {
            DeleteBuilder<Record, Integer> deleteBuilder = mRecordDaoOp.deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("user_id", userid);
            // This removes all of the user's rows whatever their flag, unlike the flag-based
            // deletion read by the list methods.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteByRecordId(long userId, long recordid) {
        try {
            DeleteBuilder<Record, Integer> deleteBuilder = mRecordDaoOp.deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("record_id", recordid).and().eq("user_id", userId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateQuality(long userId, long recordid, int quality) {
        try {
            UpdateBuilder<Record, Integer> updateBuilder = mRecordDaoOp.updateBuilder();
            // Stamps updated_at with the current time together with the new quality.
            updateBuilder.updateColumnValue("quality", quality).updateColumnValue("updated_at", new Date()).where().eq("record_id", recordid).and().eq("user_id", userId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateFlag(long userId, long recordId, int flag) {
        try {
            UpdateBuilder<Record, Integer> updateBuilder = mRecordDaoOp.updateBuilder();
            // The flag is written here as a raw int, while the list methods compare getIsDelete()
            // against Record.Flag values.
            updateBuilder.updateColumnValue("flag", flag).where().eq("record_id", recordId).and().eq("user_id", userId);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void updateRecordId(long old, long newId) {

        try {
            UpdateBuilder<Record, Integer> updateBuilder = mRecordDaoOp.updateBuilder();
            // The match is on record_id alone, so rows of every user with the old id change.
            // Example: updateRecordId(-2, 42) makes the row non-negative, so
            // listNeedUploadByUserId stops returning it.
            updateBuilder.updateColumnValue("record_id", newId).where().eq("record_id", old);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
