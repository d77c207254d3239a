/*
 * Checks that Record keeps its delete state and both upload states in one flag int: a new record
 * reads all three as unset, each setter sets only its own bit, and setting the opposite value
 * afterwards leaves a set bit in place.
 */
package cn.allenex.naptime.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Record's flag bits, read through the binary string and StringUtil.substring: bit 0 delete, bit 1
 * raw file uploaded, bit 2 analyzed file uploaded.
 */
public class RecordFlagTest {

    @Test
    public void newRecordReadsEveryBitAsUnsetThoughItsBinaryStringIsOneDigit() {
        Record record = new Record();
        assertEquals(Record.Flag.normal, record.getIsDelete());
        assertEquals(Record.SYN.fail, record.getIsRawUploaded());
        assertEquals(Record.SYN.fail, record.getIsAnalyzedUploaded());
    }

    @Test
    public void eachSetterSetsItsOwnBitAndNeverClearsOne() {
        Record record = new Record();
        record.setIsAnalyzedUploaded(Record.SYN.succ);
        // The analyzed bit is bit 2, so setting it alone on a new record gives 4.
        assertEquals(4, record.getFlag());
        assertEquals(Record.SYN.succ, record.getIsAnalyzedUploaded());
        assertEquals(Record.SYN.fail, record.getIsRawUploaded());
        assertEquals(Record.Flag.normal, record.getIsDelete());

        record.setIsDelete(Record.Flag.delete);
        record.setIsRawUploaded(Record.SYN.succ);
        record.setIsDelete(Record.Flag.normal);
        record.setIsRawUploaded(Record.SYN.fail);
        // Delete (1) and raw upload (2) join the analyzed bit (4) to give 7; the calls that set
        // normal and fail did not clear either bit.
        assertEquals(7, record.getFlag());
        assertEquals(Record.Flag.delete, record.getIsDelete());
        assertEquals(Record.SYN.succ, record.getIsRawUploaded());
    }
}
