package cn.allenex.naptime.hardware;

import android.content.Context;

import cn.allenex.naptime.file.Constants;
import cn.allenex.naptime.model.FileProtocol;
import cn.allenex.naptime.model.RecordAnalyzed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Headers and reading of the record files. Both files start with a 16-byte header, little endian:
 * magic (4 bytes), format version (2), bytes per item (2), sample rate in Hz (2), samples per item
 * (2), length of the data after the header in bytes (4, patched by updateDataLength).
 * The raw file holds the EEG samples as 16-bit words, high byte first, as the headband's hex
 * text gives them. The analyzed file holds one 8-byte item per analysed window of 256 samples:
 * data quality, volume state, wake-up state, sleep degree, relax degree, complexity, wear state,
 * and a spare byte (AnalyzedDataPack.getAnalyzedString writes the first six and 0 for the rest).
 */
public class FileHelper {
    private static final int HEADER_LENGTH = 16;
    private static final int LENGTH_OFFSET = 12;
    private static final String RAW_HEADER = "45454752" + "0100" + "0200" + "0001" + "0100" + "00000000";
    private static final String ANALYZED_HEADER = "45454741" + "0100" + "0800" + "0001" + "0001" + "00000000";
    private static final String ANALYZED_EXTENSION = ".analyzed";
    private static final int TAG_COUNT = 5;

    public static String getRawHeader() {
        return RAW_HEADER;
    }

    public static String getAnalyzedHeader() {
        return ANALYZED_HEADER;
    }

    /**
     * Called before data (hex text) is appended to a file that already holds its header: the
     * length field becomes the data now after the header plus the data about to come. A file
     * shorter than a header is left as it is.
     */
    public static void updateDataLength(File file, String data) throws IOException {
        if (file.length() < HEADER_LENGTH) {
            return;
        }
        long length = file.length() - HEADER_LENGTH + data.length() / 2;
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        try {
            randomAccessFile.seek(LENGTH_OFFSET);
            for (int i = 0; i < 4; i++) {
                randomAccessFile.write((int) (length >> (8 * i)) & 0xFF);
            }
        } finally {
            randomAccessFile.close();
        }
    }

    /**
     * Reads analyzed/&lt;recordFileName&gt;.analyzed under the app's files dir, or the file of that
     * name without the extension (as RecordSession writes it). The start time is the name itself
     * ("yyyy-MM-dd-HH-mm-ss"). A missing or unreadable file gives an empty list.
     */
    public static FileProtocol<RecordAnalyzed> getRecordAnalyzed(Context context, String recordFileName) {
        File dir = new File(context.getFilesDir(), Constants.RECORD_ANALYZED_FILE);
        File file = new File(dir, recordFileName + ANALYZED_EXTENSION);
        if (!file.exists()) {
            file = new File(dir, recordFileName);
        }
        byte[] content = readFile(file);
        Date startTime;
        try {
            startTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(recordFileName);
        } catch (ParseException e) {
            startTime = new Date(0);
        }
        if (content.length < HEADER_LENGTH) {
            return new FileProtocol<>(startTime, 1000);
        }
        int itemSize = getWord(content, 6);
        int rate = getWord(content, 8);
        int samples = getWord(content, 10);
        long length = Math.min(getWord(content, LENGTH_OFFSET) | (long) getWord(content, LENGTH_OFFSET + 2) << 16,
                content.length - HEADER_LENGTH);
        FileProtocol<RecordAnalyzed> protocol = new FileProtocol<>(startTime,
                rate == 0 ? 1000 : samples * 1000L / rate);
        List<RecordAnalyzed> list = protocol.getList();
        for (int i = HEADER_LENGTH; itemSize >= 7 && i + itemSize <= HEADER_LENGTH + length; i += itemSize) {
            list.add(new RecordAnalyzed(getByte(content, i), getByte(content, i + 1),
                    getByte(content, i + 2), getByte(content, i + 3), getByte(content, i + 4),
                    getByte(content, i + 6)));
        }
        return protocol;
    }

    /**
     * The clock time ("HH:mm") at which item index begins.
     */
    public static String getTimeFormateByIndex(FileProtocol<?> fileProtocol, int index) {
        return new SimpleDateFormat("HH:mm").format(getTimeByIndex(fileProtocol, index));
    }

    /**
     * Five clock times spread evenly from the first to the last item, for the chart's x axis.
     */
    public static List<String> getChartTimeTags(FileProtocol<?> fileProtocol) {
        List<String> tags = new ArrayList<>();
        int last = Math.max(fileProtocol.getList().size() - 1, 0);
        for (int i = 0; i < TAG_COUNT; i++) {
            tags.add(getTimeFormateByIndex(fileProtocol, last * i / (TAG_COUNT - 1)));
        }
        return tags;
    }

    private static Date getTimeByIndex(FileProtocol<?> fileProtocol, int index) {
        return new Date(fileProtocol.getStartTime().getTime() + index * fileProtocol.getItemMillis());
    }

    private static byte[] readFile(File file) {
        if (!file.exists()) {
            return new byte[0];
        }
        byte[] content = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            int read = 0, count;
            while (read < content.length && (count = in.read(content, read, content.length - read)) > 0) {
                read += count;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return content;
    }

    private static short getByte(byte[] content, int index) {
        return (short) (content[index] & 0xFF);
    }

    private static int getWord(byte[] content, int index) {
        return (content[index] & 0xFF) | (content[index + 1] & 0xFF) << 8;
    }
}
