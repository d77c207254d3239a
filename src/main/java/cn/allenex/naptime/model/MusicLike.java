/*
 * Reuses every Music column in the tb_like table and adds no fields.
 */
package cn.allenex.naptime.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_like")
public class MusicLike extends Music {

    public MusicLike() {

    }

}
