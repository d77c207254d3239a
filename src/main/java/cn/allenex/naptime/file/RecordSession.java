/*
 * Holds two output streams for one recording, one in the raw folder and one in the analyzed
 * folder, both using the same file name. openSession creates the folders, opens both files,
 * replacing earlier contents, and registers with SessionManager; writeRaw and writeAnalyzed add
 * bytes; closeSession unregisters and closes. Writes before openSession, or to a stream that
 * failed to open, are dropped.
 */
package cn.allenex.naptime.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordSession {


    private String mFileName;
    private FileOutputStream mFileOutputStreamRaw;
    private FileOutputStream mFileOutputStreamAnalyzed;

    public RecordSession(String fileName) {
        mFileName = fileName;
    }

    public void openSession() {
        // A null or empty name opens nothing and skips registration.
        if (mFileName == null || "".equals(mFileName)) {
            return;
        }
        mFileOutputStreamRaw = getFileOutputStream(FileUtil.getRecordRawDir() +"/" +mFileName);
        mFileOutputStreamAnalyzed = getFileOutputStream(FileUtil.getRecordAnalyzedDir() +"/" +mFileName);
        SessionManager.getInstance().registerSession(this);
    }

    /**
     * The argument is a full file path; only its parent folder is created, and null is returned
     * when the stream can't be opened.
     */
    private FileOutputStream getFileOutputStream(String dir) {
        FileOutputStream fileOutputStream = null;
        File file = new File(dir);
        if (!file.exists()) {
            // 只创建所在目录，文件本身由输出流创建
            file.getParentFile().mkdirs();
        }
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileOutputStream;
    }


    public void closeSession() {
        SessionManager.getInstance().unregisterSession(this);
        try {
            if (mFileOutputStreamRaw != null) {
                mFileOutputStreamRaw.close();
            }
            if (mFileOutputStreamAnalyzed != null) {
                mFileOutputStreamAnalyzed.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Write errors are only printed, not passed to the caller.
     */
    public void writeRaw(byte[] bytes) {
        if (mFileOutputStreamRaw != null) {
            try {

                mFileOutputStreamRaw.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeAnalyzed(byte[] bytes) {
        if (mFileOutputStreamAnalyzed != null) {
            try {
                mFileOutputStreamAnalyzed.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
