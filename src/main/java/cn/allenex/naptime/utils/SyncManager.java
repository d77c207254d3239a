/*
 * Keeps locally stored records, their music history, liked music, user info and message state in
 * step with the server through HttpUtils calls. uploadRecords sends records that have no server id
 * and then their raw and analyzed files. deleteRecords sends locally marked deletions, and
 * reqRecords pulls records down page by page, then refreshes likes. Every result arrives in an
 * asynchronous DefCallback, which writes through new DAO instances. The single instance takes its
 * Context from Application.getInstance().
 */
package cn.allenex.naptime.utils;

import android.content.Context;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.file.FileUtil;
import cn.allenex.naptime.http.DefCallback;
import cn.allenex.naptime.http.HttpList;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.HistoryMusic;
import cn.allenex.naptime.model.Message;
import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Record;
import cn.allenex.naptime.model.RecordFile;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.MusicHistoryDao;
import cn.allenex.naptime.persistence.MusicLikeDao;
import cn.allenex.naptime.persistence.RecordDao;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SyncManager {
    /**
     * Page size for reqRecords; a page of exactly this many records is taken to mean more may
     * follow.
     */
    private static final int REQ_RECORD_COUNT = 20;
    private Context mContext;
    private static SyncManager mInstance;

    public static SyncManager getInstance() {
        if (mInstance == null) {
            synchronized (SyncManager.class) {
                if (mInstance == null) {
                    mInstance = new SyncManager();
                }
            }
        }
        return mInstance;
    }

    private SyncManager() {
        // The application context outlives any screen, so the singleton can keep it.
        mContext = Application.getInstance();
    }

    /**
     * Does nothing when no user is stored or that user has no records. A negative record id marks
     * a record the server has not yet assigned an id, so that record is uploaded whole. For other
     * records, only the file uploads whose flag is still fail are retried.
     */
    public void uploadRecords() {

        RecordDao dao = new RecordDao(mContext);
        MusicHistoryDao musicHistoryDao = new MusicHistoryDao(mContext);
        UserDao userDao = new UserDao(mContext);
        User user = userDao.getUser();
        if (user == null) {
            return;
        }
        List<Record> records = dao.listByUserId(user.getUserID());

        if (records == null || records.isEmpty()) {
            return;
        }

        for (final Record record : records) {
            // After uploadRecord succeeds, the id is replaced by the server's id, so the record
            // leaves this branch on later runs.
            if (record.getRecordID() < 0) {
                // The music history is stored separately, under the same negative id, and is
                // attached before upload so the server receives the whole record.
                List<HistoryMusic> musics = new MusicHistoryDao(mContext).findByRecordId(record.getRecordID());
                List<Music> list = new ArrayList<>();
                list.addAll(musics);
                record.setMusics(list);
                Logger.d("record = " + record);
                uploadRecord(record, null);
            } else {
                if (record.getIsRawUploaded() == Record.SYN.fail) {
                    uploadRawFile(record);
                }

                if (record.getIsAnalyzedUploaded() == Record.SYN.fail) {
                    uploadAnalyzedFile(record);
                }
            }
        }
    }

    private void uploadRawFile(final Record record) {
        // The file name is the record's start time written as year, month, day, hour, minute and
        // second joined by hyphens, so it is unique per second of start time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String fileName = simpleDateFormat.format(record.getStartTime());
        HttpUtils.getInstance().uploadRecordFileRaw(record.getRecordID(), fileName, new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Logger.d("上传元文件成功");
                    // Set before updateFlag so that record.getFlag() is read after the change; the
                    // two file answers take turns on the record, or one flag may be lost.
                    synchronized (record) {
                        record.setIsRawUploaded(Record.SYN.succ);
                        new RecordDao(mContext).updateFlag(record.getUserID(), record.getRecordID(), record.getFlag());
                    }
                }
                // The base callback still runs for every response, whether it succeeded or not;
                // the flag is only set on success, so a failed upload stays fail and is retried by
                // uploadRecords.
                super.onResponse(call, response);
            }
        });
    }

    private void uploadAnalyzedFile(final Record record) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String fileName = simpleDateFormat.format(record.getStartTime());
        HttpUtils.getInstance().uploadRecordFileAnalyzed(record.getRecordID(), fileName, new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Logger.d("上传分析后文件文件成功");
                    // Locks on the same record as the raw-file callback, for the same reason given
                    // there.
                    synchronized (record) {
                        record.setIsAnalyzedUploaded(Record.SYN.succ);
                        new RecordDao(mContext).updateFlag(record.getUserID(), record.getRecordID(), record.getFlag());
                    }
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Uploads the record's data and, on success, adopts the id the server returns, then uploads
     * both files under that id. The listener learns of a network failure through onFailure, and of
     * any HTTP response, including an unsuccessful one, through onResponse.
     */
    public void uploadRecord(final Record record, final OnUploadedListener listener) {
        final RecordDao dao = new RecordDao(mContext);
        final MusicHistoryDao musicHistoryDao = new MusicHistoryDao(mContext);

        HttpUtils.getInstance().uploadRecord(record, new DefCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The server answer carries dates, which are read with the UTC date adapter.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                            .create();
                    final Record httpResult = gson.fromJson(response.body().string(), Record.class);

                    // The stored music history and record rows are first moved from the old id to
                    // the server id, while record still holds the old id needed to find them. Only
                    // then is the in-memory record switched.
                    musicHistoryDao.updateRecordId(record.getRecordID(), httpResult.getRecordID());
                    dao.updateRecordId(record.getRecordID(), httpResult.getRecordID());
                    record.setRecordID(httpResult.getRecordID());
                    // Both file uploads must run after the id change, since they send
                    // record.getRecordID() to the server.
                    uploadRawFile(record);
                    uploadAnalyzedFile(record);
                }
                // This is reached for unsuccessful responses too, so onResponse does not by itself
                // mean the upload worked.
                if (listener != null) {
                    listener.onResponse();
                }
            }
        });
    }

    /**
     * Each locally marked record is deleted on the server, and its local row is removed only once
     * the server answers with success. Rows whose request fails stay marked and are sent again on
     * the next call.
     */
    public void deleteRecords() {
        final RecordDao dao = new RecordDao(mContext);

        UserDao userDao = new UserDao(mContext);
        final User user = userDao.getUser();
        if (user == null) {
            return;
        }
        List<Record> records = dao.listDeleteByUserId(user.getUserID());
        if (records == null || records.isEmpty()) {
            return;
        }

        for (final Record record : records) {
            HttpUtils.getInstance().deleteRecord(record.getRecordID(), new DefCallback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        dao.deleteByRecordId(user.getUserID(), record.getRecordID());

                    }
                }
            });
        }
    }

    /**
     * Starts paging from the widest range; later pages narrow the upper bound.
     */
    public void reqRecords(OnSynListener listener) {
        reqRecords(0, Integer.MAX_VALUE, listener);
    }

    /**
     * Fetches up to REQ_RECORD_COUNT records in the from–to range and merges each one into local
     * storage. A full page triggers the next request with the last record's id as the new upper
     * bound. For example, 20 records ending with id 540 lead to reqRecords(0, 540, listener); a
     * shorter page ends paging and calls updateLikes.
     */
    private void reqRecords(final long from, final long to, final OnSynListener listener) {

        final RecordDao recordDao = new RecordDao(mContext);
        final MusicHistoryDao dao = new MusicHistoryDao(mContext);
        final UserDao userDao = new UserDao(mContext);
        HttpUtils.getInstance().getRecordsList(from, to, REQ_RECORD_COUNT, new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    User user = userDao.getUser();
                    if (user == null) {
                        return;
                    }


                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                            .create();
                    // Json的解析类对象
                    Type type = new TypeToken<HttpList<Record>>() {
                    }.getType();
                    // 将Json型字符串转换为相应的JavaBeen对象
                    final HttpList<Record> httpResult = gson.fromJson(response.body().string(), type);
                    List<Record> list = httpResult.getList();
                    int size = list.size();

                    for (int i = 0; i < size; i++) {
                        final Record record = list.get(i);
                        final long recordId = record.getRecordID();
                        // A record is matched by user id and record id, so a record of another
                        // user never counts as local.
                        final Record local = recordDao.findByRecordId(userDao.getUser().getUserID(), recordId);
                        if (local != null) {
                             // The newer update tick wins. If the server's copy is newer, its
                             // quality overwrites the local one. If the local copy is newer, the
                             // local quality is sent to the server. Equal ticks change nothing.
                             if (local.getUpdateTick().before(record.getUpdateTick())) {
                                recordDao.updateQuality(new UserDao(mContext).getUser().getUserID(), recordId, record.getQuality());
                            } else  if (local.getUpdateTick().after(record.getUpdateTick())) {
                                HttpUtils.getInstance().updateRecordQuality(local.getRecordID(), local.getQuality(), new DefCallback());
                            }
                        } else {
                            // A record unknown locally is stored only after its analyzed-file info
                            // is fetched. It is saved with both upload flags set to succ, because
                            // its files already exist on the server.
                            HttpUtils.getInstance().getRecordFileInfoAnalyzed(recordId, new DefCallback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {

                                    if (response.isSuccessful()) {
                                        RecordDao recordDao = new RecordDao(mContext);
                                        record.setIsRawUploaded(Record.SYN.succ);
                                        record.setIsAnalyzedUploaded(Record.SYN.succ);
                                        recordDao.create(record);
                                        // onFinish fires only when the record just created is the
                                        // user's newest stored record, so a listener may be told
                                        // before later pages finish.
                                        if (recordId == recordDao.findNewestRecord(record.getUserID()).getRecordID()) {
                                            Logger.d("newest");
                                            if (listener != null) {
                                                listener.onFinish();
                                            }
                                        }

                                        Gson gson = new Gson();
                                        // The file info gives the download URL, and the analyzed
                                        // file is saved under the record's file name once the
                                        // download succeeds.
                                        RecordFile httpResult = gson.fromJson(response.body().string(), RecordFile.class);

                                        HttpUtils.getInstance().downloadFile(httpResult.getUrl(), new DefCallback() {
                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                if (response.isSuccessful()) {
                                                    FileUtil.saveAnalyzedFile(response, record.getRecordFileName());
                                                }

                                            }
                                        });
                                    }
                                }
                            });

                            // The record's music history is written on its own thread, whether or
                            // not the file-info request succeeds, keyed by the server record id.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Music> musics = record.getMusics();
                                    for (Music music : musics) {
                                        dao.create(new HistoryMusic(music, recordId));
                                    }
                                }
                            }).start();
                        }

                    }

                    // updateLikes is called only once paging ends, on the first page that returns
                    // fewer records than REQ_RECORD_COUNT.
                    if (REQ_RECORD_COUNT == size) {
                        reqRecords(0, list.get(size - 1).getRecordID(), listener);
                    } else {
                        updateLikes();
                    }
                }
            }
        });
    }

    /**
     * Replaces all stored likes with the server's list. The stored likes are cleared once the
     * response succeeds, and each music item from the response is then stored with its liked flag
     * set.
     */
    public void updateLikes() {
        final MusicLikeDao dao = new MusicLikeDao(mContext);

        HttpUtils.getInstance().getMusicLike(new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    dao.clearLike();
                    Gson gson = new Gson();
                    //new TypeToken<List<T>>(){}.getType() : 解析的引导，即，利用TypeToken获取到JavaBean类的type而已。
                    Type type = new TypeToken<HttpList<Music>>() {
                    }.getType();
                    HttpList<Music> httpResult = gson.fromJson(response.body().string(), type);
                    // The server list is stored in reverse order, so its last item is created
                    // first.
                    Collections.reverse(httpResult.getList());
                    for (Music music : httpResult.getList()) {
                        music.setLiked(true);//标记喜欢
                        dao.create(music);
                    }
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Stores the server's profile for the signed-in user. It also points SettingManager at the
     * server endpoint and name given in that profile and records the user id there. Dates in this
     * answer use the day-only yyyy-MM-dd format rather than the UTC adapter.
     */
    public void updateUserInfo() {
        final UserDao userDao = new UserDao(mContext);
        HttpUtils.getInstance().getUserInfoSelf(new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    User user = gson.fromJson(response.body().string(), User.class);
                    userDao.updateUser(user);
                    SettingManager.getInstance().setHost(user.getServer().getEndpoint(), user.getServer().getName());
                    SettingManager.getInstance().setUser(user.getUserID());
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Asks the server for available messages and, when any exist, hands SettingManager the create
     * tick of the first message after sorting them with Message's own ordering. An empty or
     * missing list leaves the unread state untouched.
     */
    public void checkMessage() {
        HttpUtils.getInstance().messagesAvailable(new DefCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                            .create();
                    // Json的解析类对象
                    Type type = new TypeToken<HttpList<Message>>() {
                    }.getType();
                    HttpList<Message> httpResult = gson.fromJson(response.body().string(), type);
                    List<Message> messages = httpResult.getList();
                    if (messages == null || messages.isEmpty()) {
                        return;
                    }
                    Collections.sort(messages);
                    SettingManager.getInstance().checkMessageUnread(messages.get(0).getCreateTick());
                }

            }
        });
    }

    /**
     * Notified from reqRecords when a newly stored record is the newest local one.
     */
    public interface OnSynListener {
        void onFinish();
    }

    /**
     * Notified by uploadRecord on any HTTP answer (onResponse) or on a network failure
     * (onFailure).
     */
    public interface OnUploadedListener {
        void onResponse();

        void onFailure();
    }
}
