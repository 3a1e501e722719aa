/*
 * Runs a merge-then-rebuild job on its own thread. It polls a queue for delta file paths, oldest
 * first, parses the first and folds each later one into the running merged Delta until the
 * expected count has been taken. It then saves the merged delta if a path was given, waits until
 * addBaseFile supplies a base path, and applies the merge to the output stream. terminate and
 * addBaseFile set volatile fields and interrupt the thread to cut short its sleeps. Any failure is
 * stored rather than thrown, and callers poll isFinished before reading hasError and getError.
 */
package com.welvolin.util.deltamerge.core;

import com.welvolin.util.deltamerge.DeltaMergeLibException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Main Delta Merge/Reconstruct routine.
 */
public class DeltaMergeThread extends Thread
{
    /**
     * Milliseconds slept between queue polls and between base-file checks.
     */
    private final static int WAIT_TIME = 50;

    /**
     * The merge loop waits while this is empty until the count is reached, so files may be added
     * after the thread starts.
     */
    private final Queue<String> mUnprocessedDeltaFileList;
    /**
     * The merge phase ends only after this many files; a value of zero or less ends it at once and
     * leads to the missing-merged-delta error.
     */
    private final int mDeltaFileCount;

    private final OutputStream mReconstructedFileOutputStream;
    private String mMergedDeltaFileOutput;

    /**
     * Written by run before the volatile mFinished is set, so a caller that sees mFinished true
     * also sees this value.
     */
    private DeltaMergeLibException mError;
    private volatile boolean mFinished;
    private volatile boolean mTerminate;

    /**
     * Null until addBaseFile; volatile because run reads it while another thread sets it.
     */
    private volatile String mFullPathToBaseFile;

    /**
     * @param pDeltaFileCount - number of delta files to merge
     * @param pUnprocessedDeltaFileList - delta files to merge, in chronological order (oldest first)
     * @param pMergedDeltaFileOutput - where to save the merged delta, or null to skip saving
     * @param pReconstructedFileOutputStream - receives the reconstructed file
     */
    public DeltaMergeThread(int pDeltaFileCount, Queue<String> pUnprocessedDeltaFileList, String pMergedDeltaFileOutput, OutputStream pReconstructedFileOutputStream)
    {
        mDeltaFileCount = pDeltaFileCount;
        mUnprocessedDeltaFileList = pUnprocessedDeltaFileList;
        mFullPathToBaseFile = null;
        mMergedDeltaFileOutput = pMergedDeltaFileOutput;
        mReconstructedFileOutputStream = pReconstructedFileOutputStream;
        mFinished = false;
        mTerminate = false;
        mError = null;
        setName("DeltaMergeThread");
    }

    @Override
    public void run()
    {
        try
        {
            TraceUtil.logTrace("DMT - Running in DeltaMergeThread...");

            Delta vPriorDelta = null;
            Delta vNextDelta = null;
            List<String> vNormalisedDeltaFileList = new ArrayList<String>();

            // mTerminate is checked here only when the queue is empty, so a queue that keeps
            // supplying files runs the merge up to the count.
            while (vNormalisedDeltaFileList.size() < mDeltaFileCount)
            {
                String vDeltaFileToProcess;
                if ((vDeltaFileToProcess = mUnprocessedDeltaFileList.poll()) != null)
                {
                    TraceUtil.logTrace("DMT - Processing delta [" + vDeltaFileToProcess + "]...");
                    if (vPriorDelta == null)
                    {
                        // The first file only seeds the merge.
                        vPriorDelta = new Delta(vDeltaFileToProcess);
                    }
                    else
                    {
                        vNextDelta = new Delta(vDeltaFileToProcess);
                        if (TraceUtil.isTraceEnabled())
                        {
                            TraceUtil.logTrace("DMT - Merging delta [" + vPriorDelta.getDeltaFileName() + ":" + vPriorDelta.getCommands().stats() + "] and [" + vNextDelta.getDeltaFileName()
                                + ":" + vNextDelta.getCommands().stats() + "]...");
                        }
                        try
                        {
                            // The merged delta replaces the prior one, and the separately parsed
                            // next delta is then released.
                            vPriorDelta = new Delta(vPriorDelta, vNextDelta);
                        }
                        finally
                        {
                            TraceUtil.logTrace("DMT - Merged deltas.");
                        }
                        vNextDelta = null;
                    }

                    // record that we have merged this delta file
                    vNormalisedDeltaFileList.add(vDeltaFileToProcess);

                    TraceUtil.logTrace("DMT - Delta [" + vDeltaFileToProcess + "] normalised.");
                }
                else
                {
                    // no more data in the unprocessed delta list
                    try
                    {
                        // An interrupt from addBaseFile or terminate only ends this sleep early;
                        // the loop then goes on or aborts according to mTerminate.
                        Thread.sleep(WAIT_TIME);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    if (mTerminate)
                    {
                        // waiting for more delta files and we've been asked to terminate
                        throw new AbortedException();
                    }
                }
            }

            // we have a final merged delta!

            if (vPriorDelta == null)
            {
                throw new DeltaMergeLibException("Programming error - do not have a merged delta");
            }

            vPriorDelta.dumpCommandDetails();

            // Saving happens even if terminate was called while merging, since the flag is checked
            // again only in the wait below.
            if (mMergedDeltaFileOutput != null)
            {
                TraceUtil.logTrace("DMT - Saving final merged delta...");
                vPriorDelta.save(mMergedDeltaFileOutput);
                TraceUtil.logTrace("DMT - Final merged delta saved");
            }
            else
            {
                TraceUtil.logTrace("DMT - Skipping save of merged delta");
            }

            TraceUtil.logTrace("DMT - Waiting for base file...");

            // now wait on library to tell us to reconstruct against a base file
            while (mFullPathToBaseFile == null && !mTerminate)
            {
                try
                {
                    sleep(WAIT_TIME);
                }
                catch (InterruptedException e)
                {
                    // woken by addBaseFile() or terminate()
                }
            }

            // Termination wins even when a base path has also been set.
            if (mTerminate)
            {
                throw new AbortedException();
            }

            TraceUtil.logTrace("DMT - Got base file, applying final merged delta to base file...");
            // Passing this lets apply stop between commands and chunks once terminate is called.
            vPriorDelta.apply(mFullPathToBaseFile, mReconstructedFileOutputStream, this);
            TraceUtil.logTrace("DMT - Done writing final file.");
        }
        catch (Throwable e)
        {
            // Every throwable, errors and aborts included, ends up in mError; a
            // DeltaMergeLibException such as AbortedException is kept as is.
            if (e instanceof DeltaMergeLibException)
            {
                mError = (DeltaMergeLibException) e;
            }
            else
            {
                mError = new DeltaMergeLibException(e.getMessage(), e);
            }
        }

        // Set last, so hasError and getError give final answers once this reads true.
        mFinished = true;
        TraceUtil.logTrace("DMT - DeltaMergeThread terminated" + (mError == null ? "." : " with error: " + mError.getMessage()));
    }

    public boolean hasError()
    {
        return mError != null;
    }

    public DeltaMergeLibException getError()
    {
        return mError;
    }

    /**
     * The path is used only after merging and saving. An interrupt sent earlier, while no sleep is
     * running, leaves the flag set, so the next sleep ends at once.
     */
    public void addBaseFile(String pFullPathToBaseFile)
    {
        mFullPathToBaseFile = pFullPathToBaseFile;
        // stop waiting and start reconstructing
        interrupt();
    }

    public boolean isFinished()
    {
        return mFinished;
    }

    /**
     * Signal terminate to this thread
     */
    public void terminate()
    {
        // Inside apply the flag is seen at the next command or chunk; during merging it is seen
        // only when the queue runs dry.
        mTerminate = true;
        interrupt();
    }

    /**
     * True if this DeltaMergeThread has been signaled to terminate
     * 
     * @return boolean true if signaled to terminate
     */
    boolean isTerminate()
    {
        // Polled by Delta.apply.
        return mTerminate;
    }
}
