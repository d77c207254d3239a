/*
 * Stores a played track in the tb_history table, reusing every Music column and adding the
 * record_id it belongs to.
 */
package cn.allenex.naptime.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_history")
public class HistoryMusic extends Music {

    @DatabaseField(columnName = "record_id")
    private long mRecordId;

    public HistoryMusic() {}

    /**
     * Copies the row ID, music ID, path and title from data; the liked flag is not copied and
     * stays false.
     */
    public HistoryMusic(Music data, long recordId) {
        super();
        setID(data.getID());
        setMusicID(data.getMusicID());
        setPath(data.getPath());
        setTitle(data.getTitle());
        this.mRecordId = recordId;
    }

    @Override
    public String toString() {
        return "HistoryMusic{" +
                super.toString() +
                "mRecordId=" + mRecordId +
                '}';
    }
}
