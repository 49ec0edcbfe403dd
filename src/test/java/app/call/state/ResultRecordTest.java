package app.call.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.call.model.JobResult;
import app.call.model.SmsSendResult;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.PingSpec;
import filter.view.FilterReader;
import filter.view.FilterWriter;

import org.junit.Test;

import java.util.ArrayList;

public class ResultRecordTest {

    /** What LoopJob does with a result that passes it: stamp a writable copy, send a read-only one. */
    private static FilterReader stamp(FilterReader result, boolean topLoop, int index, LoopSpec loop) {
        FilterWriter writer = result.toWriter();
        if (topLoop) {
            writer.setMode(index);
            writer.setOffset(loop.repetitions);
        } else {
            writer.setPriority(index);
            writer.setLimit(loop.repetitions);
            writer.setRange(loop);
        }
        return writer.toReader();
    }

    @Test
    public void pingResultKeepsItsValuesAndTheLoopStampsWhileTheViewStaysReadOnly() {
        PingSpec spec = new PingSpec();
        LoopSpec repetitions = new LoopSpec();
        repetitions.repetitions = 5;
        LoopSpec cycles = new LoopSpec();
        cycles.repetitions = 2;

        MiniRecord ping = new MiniRecord();
        ping.coverage = spec;
        ping.setTimestamp(1000L);
        ping.setRank(42);
        ping.setOrigin(JobResult.Ok);
        ReadOnlyMiniRecord sent = new ReadOnlyMiniRecord(ping);

        FilterReader nested = stamp(sent, false, 3, repetitions);
        FilterReader top = stamp(nested, true, 1, cycles);

        assertTrue(top instanceof ReadOnlyMiniRecord);
        ReadOnlyMiniRecord result = (ReadOnlyMiniRecord) top;
        assertEquals(Integer.valueOf(42), result.rank);
        assertEquals(JobResult.Ok, result.origin);
        assertEquals(Long.valueOf(1000L), result.timestamp);
        assertSame(spec, result.getSpec());
        assertEquals(Integer.valueOf(3), result.getPriority());
        assertEquals(Integer.valueOf(5), result.getLimit());
        assertSame(repetitions, result.getRange());
        assertEquals(1, result.mode);
        assertEquals(Integer.valueOf(2), result.getOffset());

        // The record that was sent is not changed by the stamping.
        assertNull(sent.getPriority());

        result.setRank(7);
        result.setOrigin(JobResult.Timeout);
        result.setPriority(0);
        result.setOffset(0);
        assertEquals(Integer.valueOf(42), result.rank);
        assertEquals(JobResult.Ok, result.origin);
        assertEquals(Integer.valueOf(3), result.getPriority());
        assertEquals(Integer.valueOf(2), result.getOffset());
    }

    @Test
    public void smsListHandsItsLoopStampsToEachMessage() {
        PhoneRecord message = new PhoneRecord();
        message.setAddress("uuid-1");
        message.setStatus(SmsSendResult.Ok);
        RecordList list = new RecordList();
        list.items = new ArrayList<>();
        list.items.add(message);
        LoopSpec repetitions = new LoopSpec();
        repetitions.repetitions = 4;

        ReadOnlyRecordList records = (ReadOnlyRecordList) stamp(new ReadOnlyRecordList(list), false, 2, repetitions);

        assertEquals(1, records.getRecords().size());
        PhoneRecord logged = records.getRecords().get(0);
        logged.copyFrom(records);
        assertEquals(Integer.valueOf(2), logged.getPriority());
        assertEquals(Integer.valueOf(4), logged.getLimit());
        assertEquals(SmsSendResult.Ok, logged.status);
        assertEquals("uuid-1", logged.address);
    }
}
