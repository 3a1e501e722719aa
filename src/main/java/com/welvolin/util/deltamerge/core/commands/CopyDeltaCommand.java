package com.welvolin.util.deltamerge.core.commands;

/** 
 * A Copy delta command
 */

public final class CopyDeltaCommand extends DeltaCommand
{
    /** "magic" value for copy commands where the source file offset is <= 255 */
    public static final short DELTA_OP_COPY_N1_N1 = 0x45;

    /** "magic" value for copy commands where the source file offset is <= 65535 */
    public static final short DELTA_OP_COPY_N2_N1 = 0x49;

    /** "magic" value for copy commands where the source file offset is < 4G */
    public static final short DELTA_OP_COPY_N4_N1 = 0x4d;

    /** "magic" value for copy commands where the source file offset is >= 4G */
    public static final short DELTA_OP_COPY_N8_N1 = 0x51;

    /** "magic" value for copy commands */
    public static final short DELTA_OP_COPY_NMAX_N1 = 0x55;

    /**
     * construct a class that handles "copy" delta commands
     * 
     * @param pLength the length of the chunk of data to be copied
     * @param pSourceOffset the offset to the data in the file that will be copied to affect the change to the update file
     */
    public CopyDeltaCommand(long pLength, long pSourceOffset)
    {
        // The destination offset defaults to 0.
        this(pLength, pSourceOffset, 0);
    }
    
    /**
     * construct a class that handles "copy" delta commands
     * 
     * @param pLength the length of the chunk of data to be copied
     * @param pSourceOffset the offset to the data in the file that will be copied to affect the change to the update file
     */
    public CopyDeltaCommand(long pLength, long pSourceOffset, long pDestinationOffset)
    {
        super(pLength, pSourceOffset, pDestinationOffset);
    }

    /* (non-Javadoc)
     * @see com.welvolin.util.deltamerge.core.commands.DeltaCommand#getCommandOpcode()
     */
    public short getCommandOpcode()
    {
        // The opcode is a base chosen by the width of the source offset, plus 0 to 3 for the width
        // of the length. Both bounds are inclusive. Example: source 300 and length 70000 give 0x49
        // + 2 = 0x4b.
        short vCmd;

        if (getSourceOffset() <= 0xff)
        {
            vCmd = DELTA_OP_COPY_N1_N1;
        }
        else if (getSourceOffset() <= 0xffff)
        {
            vCmd = DELTA_OP_COPY_N2_N1;
        }
        else if (getSourceOffset() <=  0xffffffffL)
        {
            vCmd = DELTA_OP_COPY_N4_N1;
        }
        else
        {
            vCmd = DELTA_OP_COPY_N8_N1;
        }

        if (getLength() <= 0xff)
        {
            // Lengths up to 255 keep the base value.
            vCmd += 0;
        }
        else if (getLength() <= 0xffff)
        {
            vCmd += 1;
        }
        else if (getLength() <= 0xffffffffL)
        {
            vCmd += 2;
        }
        else
        {
            vCmd += 3;
        }

        return vCmd;
    }

}
