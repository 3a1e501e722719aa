/*
 * Command-line driver that rebuilds a file from a base file plus a numbered run of delta files,
 * then checks the result. The constructor works out which directory and name prefix the deltas
 * live under: it tries four layouts and keeps the first one in which the start delta exists. run
 * logs the settings and refuses to start if the base file or delta directory is missing, or if
 * output from an earlier run remains. It then calls merge, which gives the deltas in ascending
 * order and then the base file to a DeltaMergeLib, and waits for its worker thread. Afterwards the
 * rebuilt file is compared byte by byte with expected.file when that file exists, and the presence
 * of the merged delta is checked against saveMerged; both checks only log their outcome.
 */
package com.welvolin.util.deltamerge;

import com.welvolin.util.deltamerge.core.commands.CommandArrayFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class DeltaMerge
{
    private final Log log = new Log();

    /**
     * Minimal logger that writes each message as a line to standard output; run, merge and the
     * checks report only through it.
     */
    private static class Log
    {
        public void info(String msg)
        {
            System.out.println(msg);
        }
    }

    /**
     * Its parent directory also holds the three fixed-name files below.
     */
    private final File baseFile;

    /**
     * Written by the merge library only when saveMerged is true; run refuses to start if it
     * already exists.
     */
    private final File mergedDeltaFile;
    private final File rebuiltFile;
    /**
     * Optional: when this file exists, the rebuilt file is compared against it after the merge.
     */
    private final File expectedFile;

    /**
     * Directory chosen by the constructor's search; delta i is read from deltas/deltaPrefix+i.
     */
    private final File deltas;
    private final String deltaPrefix;
    /**
     * Inclusive range of delta numbers, e.g. 1 and 99 give 99 deltas, processed in ascending
     * order.
     */
    private final int startDelta;
    private final int endDelta;

    private boolean saveMerged;


    public DeltaMerge(boolean useChains, boolean saveMerged, String baseFileName, String deltaPrefix, int startDelta, int endDelta)
            throws DeltaMergeLibException
    {
        // Static call, so the chain setting is not held by this instance; run reads it back
        // through CommandArrayFactory.useChains() for its log.
        CommandArrayFactory.toggle(useChains);

        this.saveMerged = saveMerged;

        this.baseFile = new File(baseFileName);

        // Null when baseFileName has no directory part; File(File, String) then treats the null
        // parent as absent, so the output files resolve against the working directory.
        File corpusDir = baseFile.getParentFile();

        this.mergedDeltaFile = new File(corpusDir, "mergedDelta.file");
        this.rebuiltFile = new File(corpusDir, "rebuilt.file");
        this.expectedFile = new File(corpusDir, "expected.file");

        this.startDelta = startDelta;
        this.endDelta = endDelta;

        // try 1: delta directory relative from the current working directory
        File d = new File(deltaPrefix);
        // Example: base corpus/a.bin, prefix deltas and startDelta 1 give deltas/a.bin.1.
        String d_pre = baseFile.getName() + '.';
        File d_test = new File(d, d_pre + startDelta);

        // try 2: delta prefix has its relative dir parent included
        File pd = d.getParentFile();
        // Here the last path element is the name prefix itself: prefix deltas/a.bin. gives
        // deltas/a.bin.1; with no parent directory pd is null and the test path is relative to the
        // working directory.
        String pd_pre = d.getName();
        File pd_test = new File(pd, pd_pre + startDelta);

        // try 3: delta directory relative to corpus dir
        File cd = d.isAbsolute() ? d : new File(corpusDir, deltaPrefix);
        // An absolute prefix is kept as is; otherwise it is resolved under the base file's
        // directory, e.g. corpus/deltas/a.bin.1.
        String cd_pre = baseFile.getName() + '.';
        File cd_test = new File(cd, cd_pre + startDelta);

        // try 4: delta prefix has its relative dir parent included (for 3)
        File pcd = cd.getParentFile();
        String pcd_pre = cd.getName();
        File pcd_test = new File(pcd, pcd_pre + startDelta);


        // Only the startDelta file is tested, and the first layout in which it exists wins; the
        // remaining deltas are not checked until merge adds them.
        if (d_test.exists())
        {
            deltas = d;
            this.deltaPrefix = d_pre;
        }
        else if (pd_test.exists())
        {
            deltas = pd;
            this.deltaPrefix = pd_pre;
        }
        else if (cd_test.exists())
        {
            deltas = cd;
            this.deltaPrefix = cd_pre;
        }
        else if (pcd_test.exists())
        {
            deltas = pcd;
            this.deltaPrefix = pcd_pre;
        }
        else
        {
            // None of the four candidates held the start delta, so the object cannot be built.
            throw new DeltaMergeLibException("No suitable delta directory found " +
                    "{base:" + baseFileName + "} " +
                    "{delta:" + deltaPrefix + "} " +
                    '[' + startDelta + ", " + endDelta + ']');
        }

    }

    public void run()
            throws IOException, DeltaMergeLibException
    {
        // Delegates with the range given to the constructor.
        this.run(this.startDelta, this.endDelta);
    }

    private void run(int deltaFileStart, int deltaFileEnd)
            throws IOException, DeltaMergeLibException
    {
        // The configuration is logged before any check, so a failing run still shows the resolved
        // delta directory and prefix.
        log.info("=================================================================");
        log.info("Use Chains = " + CommandArrayFactory.useChains());
        log.info("Injecting Zeros = " + (DeltaMergeLib.INJECT_ZEROS));
        log.info("Base File = " + baseFile);
        log.info("Delta Dir = " + deltas);
        log.info("Delta Prefix = " + deltaPrefix);
        log.info("Delta Range = [" + deltaFileStart + ", " + deltaFileEnd + "]");
        log.info("Merged Delta = " + mergedDeltaFile);
        log.info("Rebuilt File = " + rebuiltFile);
        if (expectedFile.exists())
        {
            log.info("Expected File = " + expectedFile);
        }
        log.info("=================================================================");

        // validate state

        if (!baseFile.exists())
        {
            throw new IOException("base file does not exist: " + baseFile);
        }

        if (!deltas.exists())
        {
            throw new IOException("delta directory does not exists: " + deltas);
        }

        // Output left from an earlier run must be removed by hand; merge opens rebuilt.file with
        // FileOutputStream, which would otherwise truncate it.
        if (mergedDeltaFile.exists())
        {
            throw new IOException("merged delta exists: " + mergedDeltaFile + ". Please remove first.");
        }

        if (rebuiltFile.exists())
        {
            throw new IOException("rebuild data file exists: " + rebuiltFile + ". Please remove first.");
        }


        // perform merge

        merge(deltaFileStart, deltaFileEnd);

        // validate run

        if (expectedFile.exists())
        {
            // The comparison result is only logged; a mismatch does not make run throw.
            log.info("validating against expected file...");
            boolean ret = validateRebuilt();
            log.info("validation " + (ret ? "passed" : "failed"));
        }


        log.info("checking that merged delta file was created...");
        // Checks only that the merged delta file exists exactly when saveMerged asked for it.
        boolean ret = validateMergedDelta();
        log.info("merged delta creation " + (ret ? "passed" : "failed"));
    }


    // ########################################### DELTA MERGE ########################################### //

    private void merge(int deltaFileStart, int deltaFileEnd)
            throws IOException, DeltaMergeLibException
    {
        // Inclusive count: start 1 and end 99 give 99. An end below the start gives zero or less,
        // which the DeltaMergeLib constructor rejects with IllegalArgumentException.
        int deltaFileCount = deltaFileEnd - deltaFileStart + 1;
        OutputStream rebuiltFileOutput = null;
        try
        {
            rebuiltFileOutput = new FileOutputStream(rebuiltFile);
            log.info("Creating instance of DeltaMergeLib");

            DeltaMergeLib dml;

            // With saveMerged the library also receives a path to write the combined delta to;
            // otherwise only the rebuilt output is produced.
            if (saveMerged)
            {
                dml = new DeltaMergeLib(deltaFileCount, rebuiltFileOutput, mergedDeltaFile.getCanonicalPath());
            }
            else
            {
                dml = new DeltaMergeLib(deltaFileCount, rebuiltFileOutput);
            }


            log.info("Adding delta files...");
            // Deltas are queued in ascending number order because DeltaMergeLib processes them in
            // the order they are added, and all of them go in before the base file.
            for(int i = deltaFileStart; i <= deltaFileEnd; i++)
            {
                File deltaFile = new File(deltas, deltaPrefix + i);
                log.info("Adding delta: " + deltaFile.getPath());
                dml.addDelta(deltaFile.getCanonicalPath());
                log.info("Done.");
            }

            log.info("Processing base file...");
            dml.processBaseFile(baseFile.getCanonicalPath());

            log.info("Waiting to finish...");
            // Joins the worker thread and rethrows any error it recorded as
            // DeltaMergeLibException.
            dml.waitToFinish();

            log.info("Done.");
        }
        finally
        {
            // On the normal path this runs after waitToFinish has joined the worker, so all
            // rebuilt output has been written; after an exception the stream is closed anyway.
            if (rebuiltFileOutput != null)
            {
                rebuiltFileOutput.close();
            }
        }
    }

    /**
     * Compares the rebuilt file against the expected file
     * @return whether they are identical
     * @throws java.io.IOException if either file is missing or on read error
     */
    private boolean validateRebuilt()
            throws IOException
    {
        if (!rebuiltFile.exists())
        {
            throw new IOException("rebuilt file does not exist: " + rebuiltFile);
        }

        if (!expectedFile.exists())
        {
            throw new IOException("expected file does not exist: " + expectedFile);
        }

        // Differing lengths decide the result without reading any data; two empty files skip the
        // loop and count as identical.
        long rLength = rebuiltFile.length();
        long eLength = expectedFile.length();


        if (rLength != eLength)
        {
            log.info("rebuilt file and expected files differ in length - "
                    + " rebuilt: " + rebuiltFile + '=' + rebuiltFile.length() +
                    ", expected: " + expectedFile + " = " + expectedFile.length());
            return false;
        }


        FileInputStream rIn = new FileInputStream(rebuiltFile);
        FileInputStream eIn = new FileInputStream(expectedFile);

        // Both files are read in 2048-byte blocks, and each iteration compares one block from
        // each.
        byte rData[] = new byte[2048];
        byte eData[] = new byte[2048];

        long rCount = 0;
        long eCount = 0;

        try
        {
            while (rCount < rLength)
            {
                // Zeroing both buffers means that on a short final read of equal size the unused
                // tails match, so Arrays.equals over the whole buffer compares only real data.
                Arrays.fill(rData, (byte)0);
                Arrays.fill(eData, (byte)0);

                int r = rIn.read(rData);
                int e = eIn.read(eData);

                rCount += r;
                eCount += e;

                if (r == -1)
                {
                    log.info("rebuilt read failed");
                    return false;
                }

                if (e == -1)
                {
                    log.info("expected read failed");
                    return false;
                }

                // The block comparison requires both streams to return the same amount per read;
                // any difference in read size is reported as a mismatch.
                if (e != r)
                {
                    log.info("different amounts of data where read: r = " + r + ", e = " + e);
                    return false;
                }

                if (!Arrays.equals(rData,  eData))
                {
                    // rCount already includes this block, so the half-open region is its byte
                    // range, e.g. [2048,4096) for the second full block.
                    log.info("differences in the region [" + (rCount-r) + "," + rCount + ")");
                    return false;
                }
            }

            // Reached once all rLength bytes have been read with every block equal.
            return true;
        }
        finally
        {
            rIn.close();
            eIn.close();
        }
    }

    private boolean validateMergedDelta()
    {
        // Fails both when a requested merged delta is missing and when one exists although
        // saveMerged is false.
        if (saveMerged != mergedDeltaFile.exists())
        {
            log.info("merged delta should " + (saveMerged ? "" : " not ") + "be saved.");
            return false;
        }

        return true;
    }

    /**
     * Arguments are the base file, an optional delta directory or prefix, then the start and end
     * numbers; with three arguments the prefix defaults to the working directory.
     */
    public static void main(String[] args)
    {
        if (args.length < 3 || args.length > 4)
        {
            System.err.println("Usage: " + DeltaMerge.class.getSimpleName() + " 'base file name' ['delta directory/prefix'] start end");

            System.exit(1);
        }

        // Chains and saving the merged delta are always enabled from the command line.
        boolean useChains = true;
        boolean saveMerged = true;

        int pos = 0;

        String baseFileName = args[pos++];
        String deltaDirName = args.length == 4 ? args[pos++] : ".";

        // Integer.parseInt throws NumberFormatException for a non-numeric start or end before the
        // try block is reached.
        int deltaFileStart = Integer.parseInt(args[pos++]);
        int deltaFileEnd = Integer.parseInt(args[pos++]);

        try
        {
            DeltaMerge dm = new DeltaMerge(useChains, saveMerged, baseFileName, deltaDirName, deltaFileStart, deltaFileEnd);

            dm.run();
        }
        catch (Throwable t)
        {
            // Every failure here, from the delta directory search to a worker error, is only
            // printed; unlike the usage check, no exit status is set.
            t.printStackTrace();
        }
    }
}
