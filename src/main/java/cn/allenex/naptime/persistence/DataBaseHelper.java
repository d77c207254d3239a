/*
 * Opens the app's SQLite database through OrmLite: on first creation it makes one table per class
 * in TABLES, and on any version change it drops all of them and creates them again, so stored rows
 * do not survive an upgrade. getHelper hands out one shared helper bound to the application
 * context, and the DAOs get their Dao objects from getDao.
 */
package cn.allenex.naptime.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.MusicLike;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.User;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: tb_users, tb_records, tb_downloaded, tb_like and tb_history, one table per
 * model class. One helper per application context, shared by the DAOs.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "naptime.db";
    /**
     * Raising this number makes onUpgrade drop every table in TABLES and recreate them empty.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A model class gets a table only if it is listed here; creation and dropping follow this
     * order.
     */
    private static final Class<?>[] TABLES = {
            User.class, Record.class, Music.class, MusicLike.class, HistoryMusic.class
    };

    private static DataBaseHelper mInstance;
    private Context mContext;

    public static synchronized DataBaseHelper getHelper(Context context) {
        Context appContext = context.getApplicationContext();
        // A new helper is built only when the application context differs from the held one's, so
        // calls with the same context share one instance.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new DataBaseHelper(appContext);
        }
        return mInstance;
    }

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // The callback cannot throw the checked SQLException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // With true, errors such as a table that does not exist are ignored.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * Raw, so a DAO may take the Dao of a subclass table under its base type (MusicLikeDao keeps
     * the tb_like Dao as a Dao&lt;Music, Integer&gt;).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        return super.getDao(clazz);
    }
}
