/*
 * Holds a delta as an ordered list of literal and copy commands, and can merge two deltas, write
 * one out or rebuild a file from a base. The file constructor parses the command stream in
 * processDeltaFile, and addDeltaCommandAndNormalise gives each command an output position directly
 * after the one before it. The merge constructor walks the newer delta's commands and rewrites
 * each copy against the older delta's commands through processCommand. A copy that runs past one
 * older command is cut, and its remainder goes round again. save writes the commands back behind a
 * version byte and hash that processDeltaFile recognises on reading, and apply streams literal
 * bytes and base-file ranges to an output.
 */
package com.welvolin.util.deltamerge.core;

import com.welvolin.util.deltamerge.DeltaMergeLib;
import com.welvolin.util.deltamerge.DeltaMergeLibException;
import com.welvolin.util.deltamerge.core.commands.CommandArray;
import com.welvolin.util.deltamerge.core.commands.CommandArrayFactory;
import com.welvolin.util.deltamerge.core.commands.CommandArrayStats;
import com.welvolin.util.deltamerge.core.commands.CopyDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.DeltaCommand;
import com.welvolin.util.deltamerge.core.commands.LiteralDeltaCommand;
import com.welvolin.util.deltamerge.core.commands.ZeroLiteralDeltaCommand;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Main in-memory representation of a Rsync (librsync implementation) delta file.
 */
public final class Delta
{
    /**
     * apply reads base data in chunks of twenty times this, which is 40960 bytes.
     */
    public final static int DELTA_BLOCK_SIZE = 2048;
    
    //The current delta file version is 1
    private static final short LIBRSYNC_DELTA_VERSION = 1;
    /**
     * Length of the hash that save writes after the version byte, and that processDeltaFile reads
     * back when that byte is present.
     */
    private static final byte LIBRSYNC_MD4_HASH_LENGTH = 16;
    private static final byte LIBRSYNC_DELTA_MAGIC_LENGTH = 4;
    /**
     * Must follow the optional header exactly; processDeltaFile rejects a file whose bytes here
     * differ, and save writes them after the hash.
     */
    private static final byte[] LIBRSYNC_DELTA_MAGIC =
    {
        '\162', '\163', '\002', '\066'
    };
    
    /**
     * Path of the parsed file, or for a merged delta the two file names joined with an underscore;
     * used for names and messages.
     */
    private String mDeltaFileName;
    /**
     * Set true by both constructors and false by close; checkAsserts reads it to refuse save and
     * apply afterwards.
     */
    private boolean mInitialised;

    /**
     * Hash read from the file header, or the newer delta's array after a merge; save writes it
     * out.
     */
    private byte[] mMD4Hash;
    /**
     * Commands in output order; null after close.
     */
    private CommandArray mCommands;

    /**
     * Constructor for delta file
     * 
     * @param String pDeltaFileName
     * @throws IOException, DeltaMergeLibException
     */
    public Delta(String pDeltaFileName) throws IOException, DeltaMergeLibException
    {
        // Parsing happens inside the constructor, so a missing, truncated or malformed file fails
        // construction with an IOException or DeltaMergeLibException.
        mDeltaFileName = pDeltaFileName;
        mCommands = CommandArrayFactory.create();
        // Allocated before parsing because processDeltaFile fills it in place with readFully; a
        // file without the header leaves it as allocated.
        mMD4Hash = new byte[LIBRSYNC_MD4_HASH_LENGTH];
        mInitialised = true;
        processDeltaFile();
        dumpCommandDetails();
    }

    /**
     * Constructor for delta made from two prior deltas (merge two).
     * 
     * @param Delta pPriorDelta
     * @param Delta pNextDelta
     * @throws DeltaMergeLibException
     */
    public Delta(Delta pPriorDelta, Delta pNextDelta) throws DeltaMergeLibException
    {
        // Uses file names only, so the merged name is not a path to a readable file.
        mDeltaFileName = new File(pPriorDelta.getDeltaFileName()).getName() + "_" + new File(pNextDelta.getDeltaFileName()).getName();
        // Shares the newer delta's array rather than copying it, so the merged delta saves the
        // newer delta's hash.
        mMD4Hash = pNextDelta.getMD4Hash();
        mCommands = CommandArrayFactory.create();
        CommandArray vPriorDeltaCommands = pPriorDelta.getCommands();
        CommandArray vNextDeltaCommands = pNextDelta.getCommands();

        // take next commands and process against prior ones
        DeltaCommand vDC;
        int i = 0;
        // Each newer command is resolved against the older delta. A copy that runs past the older
        // command it maps into is cut, and processCommand returns the uncovered tail as a new copy
        // that the inner loop feeds back until null. For example, a 40-byte copy whose older
        // command covers only its first 30 bytes yields one 30-byte command plus a 10-byte
        // remainder.
        for (Iterator<DeltaCommand> vDCIt = vNextDeltaCommands.iterator(); vDCIt.hasNext();)
        {
            vDC = vDCIt.next();
            // MN lines number the newer commands and MP lines their remainders.
            if (DeltaMergeLib.DUMP_DELTA_COMMANDS)
            {
                System.out.println("MN" + (i++) + ":" + vDC.toShortString());
            }
            DeltaCommand vPhantomCDC = null;
            int j = 0;
            while ((vPhantomCDC = processCommand(vDC, vPriorDeltaCommands)) != null)
            {
                vDC = vPhantomCDC;
                if (DeltaMergeLib.DUMP_DELTA_COMMANDS)
                {
                    System.out.println("MP" + (j++) + ":" + vPhantomCDC.toShortString());
                }
            }
        }

        mInitialised = true;
        dumpCommandDetails();
    }

    public CommandArrayStats stats()
    {
        return mCommands.stats();
    }

    /**
     * Prints the name, the stats and each command numbered from zero when command dumping is on;
     * DeltaMergeThread also calls it on the final merged delta.
     */
    protected void dumpCommandDetails()
    {
        if (DeltaMergeLib.DUMP_DELTA_COMMANDS)
        {
            System.out.println("delta: " + getDeltaFileName() + " " + mCommands.stats());
            int i = 0;
            for (DeltaCommand c : mCommands)
            {
                System.out.print("" + (i++) + ":");
                System.out.println(c.toShortString());
            }
            System.out.println("________________________");
        }
    }

    /**
     * Rewrites one newer command in terms of the older delta and appends the result to mCommands.
     * It returns the part of a copy that the chosen older command does not cover, or null once the
     * command is fully handled. A newer literal is appended as the same object, keeping its own
     * file name and offsets.
     */
    private DeltaCommand processCommand(DeltaCommand pDC, CommandArray pPriorDeltaCommands) throws DeltaMergeLibException
    {
        if (pDC instanceof CopyDeltaCommand)
        {
            // A newer copy's source offset is a position in the file the older delta produced, so
            // closest is asked for the older command at that output position.
            final DeltaCommand vPriorClosestDC = pPriorDeltaCommands.closest(pDC.getSourceOffset());
            // gap in coverage: no prior command covers this offset, so fill it with zeros
            if (DeltaMergeLib.INJECT_ZEROS && vPriorClosestDC == null)
            {
                if (TraceUtil.isTraceEnabled())
                {
                    TraceUtil.logTrace("DMT - Warning, using zero literal delta command for offset: " + pDC.getSourceOffset());
                }
                // The zero command takes the whole length of the copy, so nothing is left over to
                // return.
                mCommands.add(new ZeroLiteralDeltaCommand("zero", pDC.getLength(), pDC.getSourceOffset(), pDC.getDestinationOffset()));
                return null;
            }
            // Without zero injection, an offset that no older command covers is an error.
            if (vPriorClosestDC == null)
            {
                throw new DeltaMergeLibException("Unexpected (null) value returned from closest(" + pDC.toShortString() + ")");
            }
            if (DeltaMergeLib.DUMP_DELTA_COMMANDS)
            {
                System.out.println("MC:" + vPriorClosestDC.toShortString());
            }
            // Maps the position into the older command's source. An older command with destination
            // 100 and source 1000 turns a copy from 120 into one from 1020.
            final long vNewOffset = vPriorClosestDC.getSourceOffset() + (pDC.getSourceOffset() - vPriorClosestDC.getDestinationOffset());

            // handle overlap for copy commands
            final long vNewCount = (pDC.getSourceOffset() + pDC.getLength()) - (vPriorClosestDC.getDestinationOffset() + vPriorClosestDC.getLength());
            // vNewCount is how far the copy ends past the older command's end. If that command is
            // 50 bytes long (ending at 150), a 40-byte copy from 120 ends at 160, giving 10. A
            // 20-byte copy ends at 140, giving -10, which takes the contained branch.
            if (vNewCount > 0)
            {
                // this block overlaps our command - adjust command length & return overlap
                long vLength = pDC.getLength() - vNewCount;
                // In the example, 40 - 10 = 30 bytes stay inside the older command.
                if (vLength <= 0)
                {
                    // this should only be possible if the closest delta command we found is too short
                    throw new DeltaMergeLibException("Closest command is too short and does not overlap with newer delta, there might be gaps in previous delta");
                }
                // A copy stays a copy of the base. A literal becomes a literal read from the older
                // delta's file at the mapped offset, because the older literal's source offset is
                // a position in that file.
                if (vPriorClosestDC instanceof CopyDeltaCommand)
                {
                    mCommands.add(new CopyDeltaCommand(vLength, vNewOffset, pDC.getDestinationOffset()));
                }
                else
                {
                    String literalFileName = ((LiteralDeltaCommand) vPriorClosestDC).getDeltaFileName();
                    mCommands.add(new LiteralDeltaCommand(literalFileName, (int) vLength, vNewOffset, pDC.getDestinationOffset()));
                }

                // The tail starts vLength bytes further on both sides. In the example it is a
                // 10-byte copy from source 150 to the destination offset plus 30, which the caller
                // processes against the next older command.
                final CopyDeltaCommand vPhantomCDC = new CopyDeltaCommand(vNewCount, pDC.getSourceOffset() + vLength,
                        pDC.getDestinationOffset() + vLength);
                return vPhantomCDC;
            }
            else
            {
                // fully contained in the closest prior command
                if (vPriorClosestDC instanceof CopyDeltaCommand)
                {
                    // The whole length comes from one older command, so no remainder is returned.
                    mCommands.add(new CopyDeltaCommand(pDC.getLength(), vNewOffset, pDC.getDestinationOffset()));
                }
                else
                {
                    String literalFileName = ((LiteralDeltaCommand) vPriorClosestDC).getDeltaFileName();
                    mCommands.add(new LiteralDeltaCommand(literalFileName, (int) pDC.getLength(), vNewOffset, pDC.getDestinationOffset()));
                }
            }
        }
        else
        {
            // literal command - add on
            mCommands.add(pDC);
        }
        // Reached for contained copies and for literals, neither of which leaves a remainder.
        return null;
    }

    /**
     * Read the delta file and record its commands. After the magic number each command starts with an opcode byte: 0 ends the file,
     * 65 - 68 are literal commands with a 1, 2, 4 or 8 byte length followed by the literal data, and 69 - 84 are copy commands with
     * a 1, 2, 4 or 8 byte offset followed by a 1, 2, 4 or 8 byte length.
     * 
     * @throws IOException, DeltaMergeLibException
     */
    private void processDeltaFile() throws IOException, DeltaMergeLibException
    {
        RandomAccessFile vDeltaFile = new RandomAccessFile(mDeltaFileName, "r");
        try
        {
            // read() gives the first byte as 0 to 255, or -1 for an empty file. Only a byte equal
            // to the version selects the header form; any other value makes the file be reread
            // from its start.
            vDeltaFile.seek(0);
            // a delta written by save() has the version byte and the MD4 hash before the magic
            if (vDeltaFile.read() == LIBRSYNC_DELTA_VERSION)
            {
                vDeltaFile.readFully(mMD4Hash);
            }
            else
            {
                vDeltaFile.seek(0);
            }
            byte[] vRawMagic = new byte[LIBRSYNC_DELTA_MAGIC_LENGTH];
            // A file shorter than this throws EOFException outside the inner catch, so it leaves
            // this method as a plain IOException.
            vDeltaFile.readFully(vRawMagic);
            if (Arrays.equals(vRawMagic, LIBRSYNC_DELTA_MAGIC) == false)
            {
                throw new DeltaMergeLibException("Invalid delta file [" + mDeltaFileName + "] - the file's magic number is ["
                        + Utils.hexEncodeAsString(vRawMagic) + "], not the correct magic of [" + Utils.hexEncodeAsString(LIBRSYNC_DELTA_MAGIC) + "]");
            }
            try
            {
                // Loops until opcode 0. An EOFException from any read in here means the stream
                // ended before that opcode, and becomes a DeltaMergeLibException below.
                while (true)
                {
                    boolean vCopyCommand = false;

                    long vCommandOffset = vDeltaFile.getFilePointer();  // for error message only
                    short vCommand = Utils.getUnsignedByte(vDeltaFile.readByte());

                    // On the copy path one of the length branches below always sets this or
                    // throws, so -1 is never stored in a command.
                    long vLength = -1;
                    switch(vCommand)
                    {
                        case 0:
                            // end of file - graceful
                            return;

                        // RandomAccessFile reads multi-byte values big-endian, so these lengths
                        // are read most significant byte first.
                        case 65:                         //literal data

                            vLength = Utils.getUnsignedByte(vDeltaFile.readByte());
                            break;

                        case 66:                         //literal data

                            vLength = Utils.getUnsignedShort(vDeltaFile.readShort());
                            break;

                        case 67:                         //literal data

                            vLength = Utils.getUnsignedInt(vDeltaFile.readInt());
                            break;

                        case 68:                         //literal data

                            vLength = Utils.getUnsignedLong(vDeltaFile.readLong());
                            break;

                        // Any other opcode, including ones outside all known ranges, goes to the
                        // copy decoding, which throws for values outside 69 to 84.
                        default:
                            vCopyCommand = true;
                            break;
                    }

                    if (vCopyCommand == false)
                    {
                        //Literal data command - record where the literal data lies in the delta file
                        addDeltaCommandAndNormalise(new LiteralDeltaCommand(mDeltaFileName, vLength, vDeltaFile.getFilePointer()));
                        // Now skip over the literal data in the delta file
                        long vSkip = vLength;
                        long vSkipped = 0;
                        do
                        {
                            // skipBytes takes an int, so a long literal is skipped in chunks of at
                            // most Integer.MAX_VALUE. A 3000000000-byte literal takes 2147483647
                            // and then 852516353 bytes, and a short skip is treated as hitting the
                            // end of the file.
                            int skip = (vSkip > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) vSkip);
                            vSkipped = vDeltaFile.skipBytes(skip);
                            if (vSkipped != skip)
                            {
                                // we will hit EOF at some point, so local vSkip could still be > 0 value
                                throw new DeltaMergeLibException(String.format(
                                        "Could not skip past the literal data block [vLength=%d,skip=%d,skipped=%d] in delta file [%s]", vLength,
                                        skip, vSkipped, mDeltaFileName));
                            }
                            vSkip -= vSkipped;
                        } while (vSkip > 0);
                        // Goes straight to the next opcode, past the copy decoding.
                        continue;
                    }

                    // Copy opcodes form four groups of four. The group sets the offset width and
                    // the position within the group sets the length width, each 1, 2, 4 or 8
                    // bytes. Opcode 75 lies in the 73 to 76 group, so it has a 2-byte offset, and
                    // is third in it, so it has a 4-byte length.
                    long vOffset;
                    // See if it's one of the compressed offset/length opcodes
                    if ((vCommand >= 69) && (vCommand < 73))
                    {
                        vOffset = Utils.getUnsignedByte(vDeltaFile.readByte());
                    }
                    else if ((vCommand >= 73) && (vCommand < 77))
                    {
                        vOffset = Utils.getUnsignedShort(vDeltaFile.readShort());
                    }
                    else if ((vCommand >= 77) && (vCommand < 81))
                    {
                        vOffset = Utils.getUnsignedInt(vDeltaFile.readInt());
                    }
                    else if ((vCommand >= 81) && (vCommand < 85))
                    {
                        vOffset = Utils.getUnsignedLong(vDeltaFile.readLong());
                    }
                    else
                    {
                        throw new DeltaMergeLibException(String.format("Unknown command [%d] read in file [%s] at offset [%d]", vCommand,
                                mDeltaFileName, vCommandOffset));
                    }

                    // Each list holds the opcodes at one position across the four groups.
                    if ((vCommand == 69) || (vCommand == 73) || (vCommand == 77) || (vCommand == 81))
                    {
                        vLength = Utils.getUnsignedByte(vDeltaFile.readByte());
                    }
                    else if ((vCommand == 70) || (vCommand == 74) || (vCommand == 78) || (vCommand == 82))
                    {
                        vLength = Utils.getUnsignedShort(vDeltaFile.readShort());
                    }
                    else if ((vCommand == 71) || (vCommand == 75) || (vCommand == 79) || (vCommand == 83))
                    {
                        vLength = Utils.getUnsignedInt(vDeltaFile.readInt());
                    }
                    else if ((vCommand == 72) || (vCommand == 76) || (vCommand == 80) || (vCommand == 84))
                    {
                        vLength = Utils.getUnsignedLong(vDeltaFile.readLong());
                    }
                    else
                    {
                        throw new DeltaMergeLibException(String.format("Unknown command [%d] read in file [%s] at offset [%d]", vCommand,
                                mDeltaFileName, vCommandOffset));
                    }

                    // Copies read here carry only a length and a base offset; the output position
                    // is added when the command is appended.
                    addDeltaCommandAndNormalise(new CopyDeltaCommand(vLength, vOffset));
                }
            }
            catch (EOFException e)
            {
                throw new DeltaMergeLibException("Unexpected EOF encountered in file [" + mDeltaFileName + "]");
            }
        }
        finally
        {
            vDeltaFile.close();
        }
    }

    /**
     * Add a delta command read from the delta file, setting its destination offset after the previous command
     * 
     * @param pUnNormalisedDeltaCommand
     */
    private void addDeltaCommandAndNormalise(DeltaCommand pUnNormalisedDeltaCommand) throws DeltaMergeLibException
    {
        // Requiring a positive length makes every command advance the output, so commands laid end
        // to end do not share positions.
        if (pUnNormalisedDeltaCommand.getLength() <= 0)
        {
            throw new DeltaMergeLibException("Unexpected block size [" + pUnNormalisedDeltaCommand.getLength() + "] encountered in delta file ["
                    + mDeltaFileName + "].");
        }
        if (pUnNormalisedDeltaCommand.getSourceOffset() < 0)
        {
            throw new DeltaMergeLibException("Unexpected block offset [" + pUnNormalisedDeltaCommand.getSourceOffset()
                    + "] encountered in delta file [" + mDeltaFileName + "].");
        }
        // Commands are placed end to end: lengths 10 and 5 give destination offsets 0 and 10, and
        // 15 for a third command.
        if (mCommands.isEmpty())
        {
            pUnNormalisedDeltaCommand.setDestinationOffset(0);
        }
        else
        {
            DeltaCommand vPreviousDC = mCommands.last();
            assert (vPreviousDC != null);

            pUnNormalisedDeltaCommand.setDestinationOffset(vPreviousDC.getDestinationOffset() + vPreviousDC.getLength());
        }

        mCommands.add(pUnNormalisedDeltaCommand);

        if (TraceUtil.isFineTraceEnabled())
        {
            TraceUtil.logTrace("Raw Command: " + pUnNormalisedDeltaCommand.toString());
        }
    }

    /**
     * getCommands is not guarded by checkAsserts and returns null after this; the hash and name
     * stay available.
     */
    public void close()
    {
        // initialised = false prevents re-use of this object - must instantiate a new one
        mInitialised = false;
        // drop our references for GC
        mCommands = null;
    }

    /**
     * Guards save and apply, throwing IllegalStateException once close has run.
     */
    private void checkAsserts()
    {
        if (mInitialised == false)
        {
            throw new IllegalStateException("This object has been invalidated by a call to close() - it cannot be re-used");
        }
    }

    /**
     * Write delta file to disk.
     * 
     * @param pMergedDeltaFileOutput
     * @throws DeltaMergeLibException
     */
    public void save(String pMergedDeltaFileOutput) throws DeltaMergeLibException
    {
        checkAsserts();
        try
        {
            FileOutputStream vFOS = new FileOutputStream(pMergedDeltaFileOutput);
            try
            {
                // write(int) keeps only the low byte, so the version goes out as the single byte
                // processDeltaFile compares. The hash and magic follow, then each command, then a
                // 0 opcode.
                vFOS.write(LIBRSYNC_DELTA_VERSION);
                vFOS.write(getMD4Hash());
                vFOS.write(LIBRSYNC_DELTA_MAGIC);

                for (DeltaCommand vDC : mCommands)
                {
                    // processDeltaFile reads the fields after an opcode at the widths that opcode
                    // selects, so the byte arrays written next must have those widths for the file
                    // to parse back.
                    vFOS.write(vDC.getCommandOpcode());

                    if (vDC instanceof LiteralDeltaCommand)
                    {
                        vFOS.write(Utils.convertToByteArray(vDC.getLength()));

                        vFOS.write(((LiteralDeltaCommand) vDC).getLiteralData());
                    }
                    else
                    {
                        vFOS.write(Utils.convertToByteArray(vDC.getSourceOffset()));
                        vFOS.write(Utils.convertToByteArray(vDC.getLength()));
                    }
                }
                vFOS.write(0); // end opcode
            }
            finally
            {
                vFOS.close();
            }
        }
        catch (Exception e)
        {
            // Any exception from opening, writing or closing is wrapped with its cause.
            throw new DeltaMergeLibException("Could not write the delta to disk: " + e.getMessage(), e);
        }
    }

    /**
     * Apply delta to given base file.
     * 
     * @param pFullPathToBaseFile
     * @param pFileOutputStream
     * @throws DeltaMergeLibException
     * @throws AbortedException
     */
    public void apply(String pFullPathToBaseFile, OutputStream pFileOutputStream) throws DeltaMergeLibException
    {
        // With no thread given, no termination checks are made.
        apply(pFullPathToBaseFile, pFileOutputStream, null);
    }

    /**
     * Writes the rebuilt file to the stream in command order. When pThread is given, its terminate
     * flag is checked before every command and every base chunk, and an AbortedException stops the
     * output part way. The stream is not closed here; only the base file is.
     */
    public void apply(String pFullPathToBaseFile, OutputStream pFileOutputStream, DeltaMergeThread pThread) throws DeltaMergeLibException,
            AbortedException
    {
        checkAsserts();
        try
        {
            RandomAccessFile vBaseFile = new RandomAccessFile(pFullPathToBaseFile, "r");
            try
            {
                for (DeltaCommand vDC : mCommands)
                {
                    if (pThread != null)
                    {
                        if (pThread.isTerminate())
                        {
                            throw new AbortedException();
                        }
                    }
                    if (vDC instanceof LiteralDeltaCommand)
                    {
                        pFileOutputStream.write(((LiteralDeltaCommand) vDC).getLiteralData());
                    }
                    else
                    {
                        CopyDeltaCommand vCDC = (CopyDeltaCommand) vDC;
                        long vStartOffset = vCDC.getSourceOffset();
                        long vLength = vCDC.getLength();
                        byte[] vBlock;
                        while (vLength > 0)
                        {
                            if (pThread != null)
                            {
                                if (pThread.isTerminate())
                                {
                                    throw new AbortedException();
                                }
                            }
                            // A chunk is at most 40960 bytes, so the int cast keeps the value. A
                            // 100000-byte copy is read as 40960, 40960 and 18080 bytes.
                            vBlock = new byte[(int) Math.min(DELTA_BLOCK_SIZE * 20, vLength)];
                            byte[] baseData = null;
                            try
                            {
                                baseData = Utils.readFile(vBaseFile, vStartOffset, vBlock.length);
                            }
                            catch (EOFException e)
                            {
                                // The base file is shorter than the delta expects, e.g. the wrong or a changed base file was given

                                String eofLocation = "base file: " + pFullPathToBaseFile + " offset: " + vStartOffset + " length: " + vBlock.length;

                                TraceUtil.logTrace("DMT - End Of File at " + eofLocation);

                                // With zero injection, a block of zeros the size of the chunk
                                // replaces the missing data and output continues. Otherwise the
                                // EOFException reaches the outer catch and is wrapped.
                                if (DeltaMergeLib.INJECT_ZEROS)
                                {
                                    TraceUtil.logTrace("DMT - Warning, injecting zeros for " + eofLocation);
                                }
                                if (!DeltaMergeLib.INJECT_ZEROS)
                                {
                                    throw e;
                                }
                                baseData = new byte[vBlock.length];
                            }
                            pFileOutputStream.write(baseData);

                            vStartOffset += vBlock.length;
                            vLength -= vBlock.length;
                        }
                    }
                }
            }
            finally
            {
                vBaseFile.close();
            }
        }
        catch(Exception e)
        {
            // A DeltaMergeLibException, including AbortedException, is rethrown unchanged and
            // keeps its type; anything else is wrapped.
            if (e instanceof DeltaMergeLibException)
            {
                throw (DeltaMergeLibException) e;
            }
            throw new DeltaMergeLibException("Could not apply the delta to the base file: " + e.getMessage(), e);

        }
    }

    /**
     * Returns the array itself, so a change to it affects every delta that shares it.
     */
    public byte[] getMD4Hash()
    {
        return mMD4Hash;
    }

    /**
     * Package-private; returns null after close.
     */
    CommandArray getCommands()
    {
        return mCommands;
    }

    public String getDeltaFileName()
    {
        return mDeltaFileName;
    }
}
