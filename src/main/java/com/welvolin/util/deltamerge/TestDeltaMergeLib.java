/*
 * Hand-run checks of the merge library against a fixed local directory of 99 deltas named after a
 * base file. normal drives a full merge through DeltaMergeLib: it opens the rebuilt output, queues
 * deltas 1 to 99 in order, hands over the base file and waits. It logs any failure and always
 * closes the output. holdUnmergedDeltas instead builds Delta objects directly into a list without
 * merging them.
 */
package com.welvolin.util.deltamerge;

import com.welvolin.util.deltamerge.core.Delta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestDeltaMergeLib
{

private static final Logger log =
Logger.getLogger(TestDeltaMergeLib.class.getName());

public static void normal()
{
    // USER-DEFINED CONSTANTS
    File homeDir = new File("D:/Development/Testspace/deltamerge-OOME/files");
    File baseFile = new File(homeDir, "2E");
    File mergedDeltaFile = new File(homeDir, "mergedDelta.file");
    File rebuiltFile = new File(homeDir, "rebuilt.file");
    // Deltas are numbered 1 to deltaFileCount and named base name plus '.' plus number, e.g. 2E.1
    // to 2E.99.
    int deltaFileCount = 99;

    OutputStream rebuiltFileOutput = null;

    try
    {
        log.info("Waiting 10 seconds for profiler");



        rebuiltFileOutput = new FileOutputStream(rebuiltFile);
        log.info("Creating instance of DeltaMergeLib");
        DeltaMergeLib dml = new DeltaMergeLib(
                deltaFileCount, rebuiltFileOutput, mergedDeltaFile.getCanonicalPath());

        log.info("Adding delta files...");
        for(int i = 1; i <= deltaFileCount; i++)
        {
            File deltaFile = new File(homeDir, baseFile.getName() + '.' + i);
            log.info("Adding delta: " + deltaFile.getName());
            dml.addDelta(deltaFile.getCanonicalPath());
            log.info("Done.");
        }

        log.info("Processing base file...");
        dml.processBaseFile(baseFile.getCanonicalPath());

        log.info("Waiting to finish...");
        // Rethrows any worker error as DeltaMergeLibException, which is caught and logged below.
        dml.waitToFinish();

        log.info("Done.");
    }
    catch (DeltaMergeLibException ex)
    {
        log.log(Level.SEVERE, null, ex);
    }
    catch (IOException ex)
    {
        log.log(Level.SEVERE, null, ex);
    }
    catch (Throwable t)
    {
        log.log(Level.SEVERE, "Unknown error", t);
    }
    finally
    {
        // Closing has its own try, so a close failure is logged without replacing the outcome
        // already logged above.
        try
        {
            if (rebuiltFileOutput != null) rebuiltFileOutput.close();
        } catch (IOException ex)
        {
            log.log(Level.SEVERE, null, ex);
        }
    }

}


public static void holdUnmergedDeltas()
{
    // USER-DEFINED CONSTANTS
    File homeDir = new File("D:/Development/Testspace/deltamerge-OOME/files");
    File baseFile = new File(homeDir, "2E");

    int deltaFileCount = 99;


    log.info("Adding delta files...");
    List<Delta> deltas = new ArrayList<Delta>();
    // Start and end are both deltaFileCount, so the loop runs once and only delta 2E.99 is built.
    for (int i = deltaFileCount; i <= deltaFileCount; i++)
    {
        try
        {
            File deltaFile = new File(homeDir, baseFile.getName() + '.' + i);
            log.info("Adding delta: " + deltaFile.getName());
            // Each Delta is built from a canonical path; a failure is logged, not rethrown, and
            // the method carries on.
            deltas.add(new Delta(deltaFile.getCanonicalPath()));
            log.info("Done.");
        } catch (IOException ex)
        {
            Logger.getLogger(TestDeltaMergeLib.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (DeltaMergeLibException ex)
        {
            Logger.getLogger(TestDeltaMergeLib.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}

/**
 * Runs only holdUnmergedDeltas; normal is not called.
 */
public static void main(String[] args)
{
    holdUnmergedDeltas();
}

}
