/*
 * Writes a nap's raw and analyzed record files, once through FileUtil and once through a
 * RecordSession. It then reads the analyzed file back with FileHelper as per-second records for
 * the sleep chart. Each file starts with a 16-byte header, and the 32-bit little-endian length at
 * offset 12 must equal the data bytes appended after it. The first test also checks the clock
 * times derived from the start time in the file name and from a record's index.
 */
package cn.allenex.naptime.file;

import android.content.Context;

import cn.allenex.naptime.hardware.FileHelper;
import cn.allenex.naptime.model.FileProtocol;
import cn.allenex.naptime.model.RecordAnalyzed;

import com.allenex.hardware.hardware.HexDump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * A nap's two record files and the analyzed one read back for the sleep chart.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFilesTest {
    /**
     * The chart times are counted from this name's hour and minute, 13:30.
     */
    private static final String NAME = "2019-05-01-13-30-00";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * 600 one-second windows: each write patches the header's length before appending.
     */
    @Test
    public void filesStartWithHeadersWhoseLengthFollowsTheDataAndReadBackAsChartData() throws IOException {
        StringBuilder samples = new StringBuilder();
        // 256 samples of four hex digits each (0x8000 to 0x80FF) give 1024 characters, or 512
        // bytes, per write. Two writes make the 1024 data bytes asserted below.
        for (int i = 0; i < 256; i++) {
            samples.append(String.format("%04X", 0x8000 + i));
        }
        FileUtil.writeRawFile(NAME, samples.toString());
        FileUtil.writeRawFile(NAME, samples.toString());
        for (int i = 0; i < 600; i++) {
            // quality, volume, wake, sleep, relax, complexity, wear, spare
            FileUtil.writeAnalyzedFile(NAME, String.format("64%02x%02x%02x3c1001", i / 200, i == 599 ? 1 : 0, i % 256) + "00");
        }

        File raw = new File(FileUtil.getRecordRawDir(), NAME + ".raw");
        assertEquals(16 + 1024, raw.length());
        assertEquals(1024, lengthField(raw));
        // 600 items of 8 bytes each give 4800.
        assertEquals(4800, lengthField(new File(FileUtil.getRecordAnalyzedDir(), NAME + ".analyzed")));

        FileProtocol<RecordAnalyzed> protocol = FileHelper.getRecordAnalyzed(mContext, NAME);
        assertEquals(600, protocol.getList().size());
        RecordAnalyzed last = protocol.getList().get(599);
        // The last item, i = 599, has volume 599 / 200 = 2, wake 1 and sleep 599 % 256 = 87.
        assertEquals(Arrays.asList(100, 2, 1, 599 % 256, 60, 1), Arrays.asList((int) last.getDataQuality(),
                (int) last.getVolumeState(), (int) last.getWakeUpState(), (int) last.getSleepDegree(),
                (int) last.getRelaxDegree(), (int) last.getWearState()));
        // Index 300 is 300 one-second windows, so 5 minutes, after 13:30.
        assertEquals("13:35", FileHelper.getTimeFormateByIndex(protocol, 300));
        // The last tag, 13:39, is the minute in which the 600th second after 13:30 falls.
        assertEquals(Arrays.asList("13:30", "13:32", "13:34", "13:37", "13:39"), FileHelper.getChartTimeTags(protocol));
    }

    /**
     * RecordSession names both files without an extension; the analyzed one still reads back.
     */
    @Test
    public void aRecordSessionsFilesReadBackToo() throws IOException {
        RecordSession session = new RecordSession(NAME);
        session.openSession();
        File analyzed = new File(FileUtil.getRecordAnalyzedDir(), NAME);
        // The header goes first, and for each item the header's length is patched on disk before
        // the session appends that item's bytes.
        session.writeAnalyzed(HexDump.hexStringToByteArray(FileHelper.getAnalyzedHeader()));
        for (String item : new String[]{"6400001e3c100100", "6401005a3c100100"}) {
            FileHelper.updateDataLength(analyzed, item);
            session.writeAnalyzed(HexDump.hexStringToByteArray(item));
        }
        session.closeSession();

        // Two 8-byte items give a length field of 16.
        assertEquals(16, lengthField(analyzed));
        FileProtocol<RecordAnalyzed> protocol = FileHelper.getRecordAnalyzed(mContext, NAME);
        assertEquals(2, protocol.getList().size());
        // 0x5a (90) is the fourth byte, the sleep field, of the second item.
        assertEquals(0x5a, protocol.getList().get(1).getSleepDegree());
    }

    /**
     * Reads the 32-bit little-endian length stored at offset 12 of a record file. For example,
     * 4800 is stored as C0 12 00 00.
     */
    private static long lengthField(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        in.seek(12);
        // The top byte is widened to long before shifting, so a set high bit can't sign-extend the
        // sum into a negative int.
        long length = in.read() | in.read() << 8 | in.read() << 16 | (long) in.read() << 24;
        in.close();
        return length;
    }
}
