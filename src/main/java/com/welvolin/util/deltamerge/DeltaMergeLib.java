package com.welvolin.util.deltamerge;

import com.welvolin.util.deltamerge.core.DeltaMergeThread;
import com.welvolin.util.deltamerge.core.TraceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Delta Merge Library
 */
public class DeltaMergeLib
{
    // CONSTANTS
    /**
     * Current version
     */
    public static final String VERSION = "1.0.0";

    /**
     * DeltaMerge state
     */
    private volatile boolean mInitialised;

    /**
     * List of unprocessed Delta files to hand to the thread
     */
    private Queue<String> mUnprocessedDeltaFileList;

    /**
     * Delta Merge Thread
     */
    private DeltaMergeThread mDeltaMergeThread;

    /* Debug flags */
    public static final boolean TRACE_TO_CONSOLE = !System.getProperty("TRACE_TO_CONSOLE", "-").equals("-");

    /**
     * These flags are read once, at class load. A property with any value other than "-" turns its
     * flag on, e.g. -DINJECT_ZEROS=1; setting the property later has no effect.
     */
    public static final boolean DUMP_DELTA_COMMANDS = !System.getProperty("DUMP_DELTA_COMMANDS", "-").equals("-");

    public static final boolean FINE_TRACE_TO_CONSOLE = !System.getProperty("FINE_TRACE_TO_CONSOLE", "-").equals("-");

    public static final boolean INJECT_ZEROS = !System.getProperty("INJECT_ZEROS", "-").equals("-");

    /**
     * Constructs a new instance of DeltaMergeLib
     *
     * @param pDeltaFileCount              number of delta files expected from the user
     * @param pReconstructedFileOutputStream output stream to dump final file
     */
    public DeltaMergeLib(int pDeltaFileCount, OutputStream pReconstructedFileOutputStream)
    {
        // Passes no merged-delta output path.
        this(pDeltaFileCount, pReconstructedFileOutputStream, null);
    }


    /**
     * Constructs a new instance of DeltaMergeLib
     *
     * @param pDeltaFileCount              number of delta files expected from the user
     * @param pReconstructedFileOutputStream  output stream to dump final file
     * @param pMergedDeltaFileOutput          full path where the merged delta file is dumped to
     */
    public DeltaMergeLib(int pDeltaFileCount, OutputStream pReconstructedFileOutputStream, String pMergedDeltaFileOutput)
    {

        // Fail-fast
        if (pDeltaFileCount <= 0)
        {
            // Arguments are checked before the thread is created, so rejected input never leaves a
            // running thread behind.
            throw new IllegalArgumentException("DeltaFileCount must be at least one ore more.");
        }
        if (pReconstructedFileOutputStream == null)
        {
            throw new IllegalArgumentException("ReconstructedFileOutputStream must be specified.");
        }

        // Queue to store delta files to be processed ...
        mUnprocessedDeltaFileList = new ConcurrentLinkedQueue<String>();

        // Start up DeltaMerge Thread
        mDeltaMergeThread = new DeltaMergeThread(pDeltaFileCount, mUnprocessedDeltaFileList,
                pMergedDeltaFileOutput, pReconstructedFileOutputStream);
        // The merge thread is already running before any delta or base file is given.
        mDeltaMergeThread.start();

        // Set only after the thread has started. The field is volatile so that checkAsserts called
        // from other threads sees it.
        mInitialised = true;

        TraceUtil.logTrace("DeltaMergeLib [" + VERSION + "] initialised");
    }

    

    /**
     * Adds a delta to the queue of deltas handed to the DeltaMergeThread
     * IMPORTANT NOTE: DeltaMergeThread processes deltas in the order in which they are added.
     * @param pFullPathToDelta  full path to the delta file
     * @throws DeltaMergeLibException when we were not able to add a Delta to the internal queue
     */
    public void addDelta(String pFullPathToDelta) throws DeltaMergeLibException
    {
        // Work is rejected once the merge thread has finished with an error.
        checkAsserts();

        // ConcurrentLinkedQueue is unbounded, so add returns true for any non-null path. A null
        // path throws NullPointerException instead.
        boolean vResult = mUnprocessedDeltaFileList.add(pFullPathToDelta);
        if (!vResult)
        {
           throw new DeltaMergeLibException("Could not add the path [" + pFullPathToDelta + "] to the Queue");
        }
        // The thread is interrupted after every add. That is the only signal this class sends it
        // about new work.
        mDeltaMergeThread.interrupt();        
    }

    /**
     * Process the base file.
     * @param pFullPathToBaseFile  full path to the base file
     * @throws IllegalStateException if the delta merge library is in an invalid state
     * @throws IllegalArgumentException if no base file path is given
     */
    public void processBaseFile(String pFullPathToBaseFile)
    {
        // Check all looks good
        checkAsserts();

        // A blank or whitespace-only path is rejected as well as null.
        if (pFullPathToBaseFile == null || pFullPathToBaseFile.trim().equals(""))
        {
            throw new IllegalArgumentException("The base file path needs to be specified");
        }

        mDeltaMergeThread.addBaseFile(pFullPathToBaseFile);
    }

    /**
     * Wait for merging to finish.
     */
    public void waitToFinish() throws DeltaMergeLibException
    {
        // If the calling thread is interrupted while joining, this returns silently and the merge
        // may still be running.
        try
        {
            mDeltaMergeThread.join();
            if (mDeltaMergeThread.hasError())
            {
                throw mDeltaMergeThread.getError();
            }
        } catch (InterruptedException e)
        {
            // do nothing
        }
    }

    public void abort()
    {
        mDeltaMergeThread.terminate();
    }

    /**
     * @throws DeltaMergeLibException if an error occurred during processing
     */
    public boolean hasFinished() throws DeltaMergeLibException
    {
        // Does not block. An error surfaces here only once the thread has finished.
        boolean vFinished = mDeltaMergeThread.isFinished();
        if (vFinished && mDeltaMergeThread.hasError())
        {
            throw mDeltaMergeThread.getError();
        }
        return vFinished;
    }

    /**
     * Check whether this DeltaMergeLib is still in a valid state
     */
    private void checkAsserts()
    {
        if (!mInitialised)
        {
            throw new IllegalStateException("This object has been invalidated by a call to close() - it cannot be re-used");
        }

        // Only an error from a thread that has already finished is caught; a thread that is still
        // running passes this check.
        if (mDeltaMergeThread.isFinished() && mDeltaMergeThread.hasError())
        {
            throw new IllegalStateException("The Delta Merge thread is not alive anymore - this means it had terminated prematurely." +
                    "  Exception raised by DeltaMergeThread was: " + mDeltaMergeThread.getError().getMessage(),
                    mDeltaMergeThread.getError());
        }
    }

    /**
     * For testing purposes only
     * @param args n/a
     * @throws Exception n/a
     */
    public static void main(String[] args) throws Exception, DeltaMergeLibException
    {
        TraceUtil.logTrace("DML: Starting test of DeltaMergeLib...");
        String vDeltaFiles[] = new String[]
                {
                    "/Users/tester/work/sample/Diff Reversing/test3/delta1",
                    "/Users/tester/work/sample/Diff Reversing/test3/delta2",
                    "/Users/tester/work/sample/Diff Reversing/test3/delta3"
                };


        long vStart = System.currentTimeMillis();

        // 1. Create DeltaMergeLib
        String vFinalFile = "/Users/tester/work/sample/Diff Reversing/test3/final_file";
        String vDeltaMergedOutput = "/Users/tester/work/sample/Diff Reversing/test3/delta_merged";
        FileOutputStream vFOS = new FileOutputStream(vFinalFile);

        try
        {
            // The delta count equals the number of paths added below.
            DeltaMergeLib vDML = new DeltaMergeLib(vDeltaFiles.length, vFOS, vDeltaMergedOutput);

            try
            {
                // 2. Add deltas
                TraceUtil.logTrace("DML: Adding [" + vDeltaFiles.length + "] delta files...");
                for (int i = 0; i < vDeltaFiles.length; i++)
                {
                    vDML.addDelta(vDeltaFiles[i]);
                }

                // 3. Fire in the base file
                TraceUtil.logTrace("DML: Adding base file...");
                String vBaseFile = "/Users/tester/work/sample/Diff Reversing/test3/base_file";
                vDML.processBaseFile(vBaseFile);

                // 4. Wait for it to complete
                TraceUtil.logTrace("DML: Waiting for DeltaMergeThread to complete it's work...");
                vDML.waitToFinish();

            } catch (Exception e)
            {
                // Stops the merge thread before rethrowing. The output stream is then closed by
                // the outer finally.
                vDML.abort();
                throw e;
            }
        } finally
        {
            // Reached only after waitToFinish returns or abort is called, because the merge thread
            // writes to this stream.
            vFOS.close();
        }
        long vEnd = System.currentTimeMillis();
        TraceUtil.logTrace("DML: DeltaMergeLib.close() returned - final file should be here: " + vFinalFile + ", and final merged delta file here: " + vDeltaMergedOutput);

        // 5. Print time taken
        System.out.println("Completed delta merge - took [" + (vEnd - vStart) + "] milliseconds to complete process");

        // 6. Print delta sizes for comparison
        for (int i = 0; i < vDeltaFiles.length; i++)
        {
            System.out.println("Original Delta " + (i + 1) + " has size: " + new File(vDeltaFiles[i]).length());
        }
        System.out.println("Merged Delta has size: " + new File(vDeltaMergedOutput).length());
    }

}
