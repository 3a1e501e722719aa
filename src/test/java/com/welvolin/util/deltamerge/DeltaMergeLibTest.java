/*
 * Drives DeltaMergeLib through its call order: build it with the number of deltas and an output
 * stream (optionally a path for the merged delta), add each delta path, give the base path, then
 * block in waitToFinish. The tests check three things: the rebuilt bytes and the saved merged
 * delta; that abort ends a wait for deltas still to come with AbortedException; and that a delta
 * error is reported by waitToFinish and again by hasFinished.
 */
package com.welvolin.util.deltamerge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvolin.util.deltamerge.core.AbortedException;
import com.welvolin.util.deltamerge.core.Delta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaMergeLibTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergesTheDeltasIntoTheStreamAndSavesTheMergedDelta() throws Exception
    {
        File dir = tmp.getRoot();
        String expected = DeltaFiles.chain(dir, "BASE");
        File merged = new File(dir, "merged");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        DeltaMergeLib lib = new DeltaMergeLib(3, out, merged.getPath());
        for (int i = 1; i <= 3; i++)
        {
            lib.addDelta(new File(dir, "BASE." + i).getPath());
        }
        lib.processBaseFile(new File(dir, "BASE").getPath());
        lib.waitToFinish();

        assertTrue(lib.hasFinished());
        assertEquals(expected, new String(out.toByteArray(), StandardCharsets.ISO_8859_1));

        // version 1, a 16 byte hash, then the delta; Delta reads the saved file back
        byte[] saved = Files.readAllBytes(merged.toPath());
        // 21 = 1 version byte + 16 hash bytes + 4 magic bytes, so the magic sits at indexes 17 to
        // 20, where the delta itself begins.
        byte[] header = new byte[21];
        header[0] = 1;
        System.arraycopy(DeltaFiles.MAGIC, 0, header, 17, 4);
        assertArrayEquals(header, Arrays.copyOf(saved, 21));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // The saved file alone, applied to the base, must give the same text as the stream.
        new Delta(merged.getPath()).apply(new File(dir, "BASE").getPath(), again);
        assertEquals(expected, new String(again.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    @Test(expected = AbortedException.class)
    public void abortWhileWaitingForDeltasEndsWithAbortedException() throws Exception
    {
        DeltaFiles.chain(tmp.getRoot(), "BASE");
        // Two deltas are expected but only one is added, so the lib is still waiting when abort is
        // called.
        DeltaMergeLib lib = new DeltaMergeLib(2, new ByteArrayOutputStream());
        lib.addDelta(new File(tmp.getRoot(), "BASE.1").getPath());
        lib.abort();
        lib.waitToFinish();
    }

    @Test
    public void aBadDeltaEndsTheMergeWithItsError() throws Exception
    {
        // These bytes differ from MAGIC only in the last magic byte, and no base is given, so the
        // failure can only come from reading the delta.
        File bad = DeltaFiles.write(tmp.newFile("bad"), DeltaFiles.bytes('r', 's', 2, 0x37, 0));
        DeltaMergeLib lib = new DeltaMergeLib(1, new ByteArrayOutputStream());
        lib.addDelta(bad.getPath());
        try
        {
            lib.waitToFinish();
            fail("a bad magic was accepted");
        }
        catch (DeltaMergeLibException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("magic"));
        }
        // The error is kept after waitToFinish reports it, so hasFinished must throw it again
        // rather than answer.
        try
        {
            lib.hasFinished();
            fail("hasFinished hid the error");
        }
        catch (DeltaMergeLibException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("magic"));
        }
    }
}
