/*
 * Runs Journal against a temporary folder and reads the results from part file names, line counts
 * and a gzip archive. Each part name holds a 12-digit five-minute bucket of active time and a
 * 15-digit sequence number, and visible(true, start) begins counting active time from start.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    private static void part(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        data[size - 1] = '\n';
        Files.write(new File(dir, name).toPath(), data);
    }

    @Test
    public void entriesLandInFiveMinuteBucketParts() throws Exception {
        File dir = temp.getRoot();
        Journal journal = new Journal(dir);
        journal.visible(true, 0);
        // The INFO entry waits in memory; the WARN at 299,999 ms writes both entries to part 0,
        // and 300,000 ms opens bucket 1.
        journal.add(0, "INFO", "app", "batched");
        assertEquals(0, dir.list().length);
        journal.add(299_999, "WARN", "app", "flushed");
        journal.add(300_000, "WARN", "app", "next");
        assertArrayEquals(new String[]{"000000000000-000000000000000.jsonl", "000000000001-000000000000001.jsonl"}, names(dir));
        assertEquals(2, Files.readAllLines(new File(dir, names(dir)[0]).toPath()).size());
    }

    @Test
    public void aPartOf256KiBIsFollowedByANewOne() throws Exception {
        // At one byte under 256 KiB the entry joins the existing part; at exactly 256 KiB it opens
        // a second one.
        for (int size : new int[]{256 * 1024 - 1, 256 * 1024}) {
            File dir = temp.newFolder();
            part(dir, "000000000000-000000000000007.jsonl", size);
            new Journal(dir).add(0, "WARN", "app", "event");
            assertEquals(size < 256 * 1024 ? 1 : 2, dir.list().length);
        }
    }

    @Test
    public void oldestPartsGoPastTwoHoursOr5MiB() throws Exception {
        File dir = temp.newFolder();
        part(dir, "000000000001-000000000000000.jsonl", 10);
        part(dir, "000000000002-000000000000001.jsonl", 10);
        Journal journal = new Journal(dir);
        journal.visible(true, 0);
        // 7,500,000 ms is bucket 25, which is 24 buckets (two hours) after bucket 1, so bucket 1
        // is deleted and bucket 2 is kept.
        journal.add(7_500_000, "WARN", "app", "bucket 25");
        assertArrayEquals(new String[]{"000000000002-000000000000001.jsonl", "000000000025-000000000000002.jsonl"}, names(dir));

        dir = temp.newFolder();
        part(dir, "000000000000-000000000000000.jsonl", 3 << 20);
        part(dir, "000000000000-000000000000001.jsonl", (2 << 20) - 1024);
        journal = new Journal(dir);
        String pad = new String(new char[600]).replace('\0', 'p');
        // The two parts total 5 MiB less 1 KiB; the first padded entry still fits beside them in a
        // new part, but the second goes over and the 3 MiB part is dropped.
        journal.add(0, "WARN", "app", "fits", "pad", pad);
        assertEquals(3, dir.list().length);
        journal.add(0, "WARN", "app", "over", "pad", pad);
        assertArrayEquals(new String[]{"000000000000-000000000000001.jsonl", "000000000000-000000000000002.jsonl"}, names(dir));
    }

    @Test
    public void activeClockResumesFromTheNewestPart() throws Exception {
        File dir = temp.getRoot();
        Journal journal = new Journal(dir);
        journal.visible(true, 1000);
        journal.add(61_000, "WARN", "app", "first");
        journal.add(311_000, "WARN", "app", "second");
        // A torn last line is appended to the newest part to check recovery.
        Files.write(new File(dir, names(dir)[1]).toPath(), "torn line\n".getBytes(), StandardOpenOption.APPEND);
        journal = new Journal(dir);
        // The reopened journal resumes from 310,000, the active time of the last whole entry,
        // ignoring the torn line.
        assertEquals(310_000, journal.at(5_000));
        journal.visible(true, 0);
        // 310,000 + 300,000 = 610,000 ms of active time lands in bucket 2, after sequence 1.
        journal.add(300_000, "WARN", "app", "third");
        assertEquals("000000000002-000000000000002.jsonl", names(dir)[2]);
    }

    @Test
    public void archiveHoldsTheLastTwoHoursAndItsSeconds() throws Exception {
        Journal journal = new Journal(temp.getRoot());
        journal.visible(true, 0);
        journal.add(1_000, "INFO", "app", "too old");
        journal.add(3_000, "INFO", "app", "two hours");
        journal.add(600_000, "WARN", "app", "flush");
        journal.add(7_000_000, "INFO", "app", "pending");
        // 7,203,000 − 7,200,000 = 3,000, so the entry at 1,000 falls out, and the unwritten INFO
        // at 7,000,000 is still included.
        Journal.Archive archive = journal.archive(7_203_000);
        assertEquals(7200, archive.seconds);
        StringBuilder kept = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(archive.gzip))))) {
            for (String line; (line = reader.readLine()) != null; )
                kept.append(new JSONObject(line).getLong("active_ms")).append(' ');
        }
        assertEquals("3000 600000 7000000 ", kept.toString());
    }
}
