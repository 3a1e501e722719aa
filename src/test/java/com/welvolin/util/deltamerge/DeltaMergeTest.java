/*
 * Runs DeltaMerge over the three-delta chain from DeltaFiles and reads its output from the base's
 * folder. The first test checks that rebuilt.file holds the newest version and that a later run
 * refuses to start while mergedDelta.file or rebuilt.file is still there. The second checks that
 * the deltas are found from a folder or from a file-name prefix, given absolute or relative. The
 * third checks that the constructor already refuses a missing folder.
 */
package com.welvolin.util.deltamerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaMergeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rebuildsTheNewestVersionAndRefusesLeftoverOutput() throws Exception
    {
        File dir = tmp.getRoot();
        String expected = DeltaFiles.chain(dir, "BASE");
        DeltaFiles.write(new File(dir, "expected.file"), expected);
        String base = new File(dir, "BASE").getPath();

        new DeltaMerge(true, true, base, dir.getPath(), 1, 3).run();

        assertEquals(expected, DeltaFiles.read(new File(dir, "rebuilt.file")));
        // With both files left, the first run must name mergedDelta.file; once that is deleted
        // only rebuilt.file remains, so the second run must name it.
        for (String leftover : new String[] {"mergedDelta.file", "rebuilt.file"})
        {
            try
            {
                new DeltaMerge(true, true, base, dir.getPath(), 1, 3).run();
                fail("leftover " + leftover + " was overwritten");
            }
            catch (IOException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains(leftover + ". Please remove first"));
            }
            assertTrue(new File(dir, leftover).delete());
        }
    }

    @Test
    public void findsTheDeltasByFolderOrPrefixFromHereOrBesideTheBase() throws Exception
    {
        File dir = tmp.getRoot();
        File deltas = tmp.newFolder("deltas");
        File prefixed = tmp.newFolder("prefixed");
        String expected = DeltaFiles.chain(deltas, "BASE");
        // With the base moved out, the deltas folder holds only BASE.1 to BASE.3.
        Files.move(new File(deltas, "BASE").toPath(), new File(dir, "BASE").toPath());
        for (int i = 1; i <= 3; i++)
        {
            Files.copy(new File(deltas, "BASE." + i).toPath(), new File(prefixed, "v." + i).toPath());
        }
        // The folder form finds files named after the base (BASE.1 and on), and the prefix form
        // finds the prefix plus a number (v.1 and on). The last two arguments are relative and
        // exist only under the base's folder.
        String[] deltaArguments = {deltas.getPath(), new File(prefixed, "v.").getPath(), "deltas", "prefixed" + File.separator + "v."};
        for (String deltaArgument : deltaArguments)
        {
            new DeltaMerge(true, false, new File(dir, "BASE").getPath(), deltaArgument, 1, 3).run();

            assertEquals(deltaArgument, expected, DeltaFiles.read(new File(dir, "rebuilt.file")));
            assertTrue(new File(dir, "rebuilt.file").delete());
        }
    }

    @Test
    public void refusesAMissingDeltaFolder() throws Exception
    {
        DeltaFiles.chain(tmp.getRoot(), "BASE");
        try
        {
            new DeltaMerge(true, true, new File(tmp.getRoot(), "BASE").getPath(), new File(tmp.getRoot(), "missing").getPath(), 1, 3);
            fail("a missing delta folder was accepted");
        }
        catch (DeltaMergeLibException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No suitable delta directory found"));
        }
    }
}
