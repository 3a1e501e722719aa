package com.welvolin.util.deltamerge.core.commands;

import com.welvolin.util.deltamerge.DeltaMergeLibException;

/** 
 * A Delta command - an element of a delta file. 
 */
public abstract class DeltaCommand
{
    public static final byte DELTA_COMMAND_END = 0x00;         // delta end

    /**
     * Only the destination can change after construction, through setDestinationOffset. Source and
     * length are fixed.
     */
    private long mSourceOffset;
    private long mDestinationOffset;
    private long mLength;
    
    private static final String OP_START = ":";
    private static final String OP_END = ":[";
    private static final String SOURCE_END = ",";
    private static final String DESTINATION_START = ")->[";
    private static final String DESTINATION_END = ",";
    private static final String LENGTH_START = ") ";
    private static final String LENGTH_END = " ";
    private static final String COPY_OP = "C";
    private static final String LITERAL_OP = "L";

    /**
     * construct a class that handles "copy" and "literal" delta commands
     * 
     * @param pLength the length of the chunk of data to be copied
     * @param pSourceOffset the offset to the data in the file that will be copied/modified to affect the change to the update file
     */
    protected DeltaCommand(long pLength, long pSourceOffset, long pDestinationOffset)
    {
        // Stored as given, with no range checks.
        mDestinationOffset = pDestinationOffset;
        mLength = pLength;
        mSourceOffset = pSourceOffset;
    }
    
    /**
     * the destination offset is the offset in the data being generated/merged.
     * 
     * this is address information, not content info
     * 
     * @return return the offset into the updated file
     */
    public long getDestinationOffset()
    {
        return mDestinationOffset;
    }

    /**
     * the destination offset is the offset in the data being generated/merged.
     * 
     * this is address information, not content info
     * 
     * @param pDestinationOffset the offset into the updated file
     */
    public void setDestinationOffset(long pDestinationOffset)
    {
        mDestinationOffset = pDestinationOffset;
    }
    
    /**
     * @return return the number of bytes of data affected by the operation
     */
    public long getLength()
    {
        return mLength;
    }

    /**
     * address info
     * 
     * @return return the offset into the existing file
     */
    public long getSourceOffset()
    {
        return mSourceOffset;
    }

    /**
     * get the op code used for this command
     * 
     * @return the "magic" op code the command uses to represent it self
     * 
     * @throws DeltaMergeLibException if the op code cannot be determined
     */
    public abstract short getCommandOpcode() throws DeltaMergeLibException;
    
    /**
     * return a simple description of the command in readable ASCII
     * 
     * @return a String containing a compact but readable description of the the command 
     */
    public String toShortString()
    {
        // Half-open ranges. Example: a copy with source 100, destination 0 and length 10 gives
        // "C:[100,110)->[0,10) 10".
        String ranges = "["
                        + getSourceOffset()
                        + SOURCE_END
                        + (getSourceOffset() + getLength())
                        + ")"
                        + "->["
                        + getDestinationOffset()
                        + DESTINATION_END
                        + (getDestinationOffset() + getLength())
                        + ")";
        
        // The first letter of the class name: C for CopyDeltaCommand, L for LiteralDeltaCommand.
        return getClass().getSimpleName().charAt(0) + OP_START + ranges + " " + getLength();
    }
    
    /**
     * return a simple description of the command
     * 
     * @return a String containing a simple description of the the command 
     */
    @Override
    public String toString()
    {
        String ranges = "["
                        + getSourceOffset()
                        + ", "
                        + (getSourceOffset() + getLength())
                        + ")"
                        + " -> ["
                        + getDestinationOffset()
                        + ", "
                        + (getDestinationOffset() + getLength())
                        + ")";
        
        return getClass().getSimpleName() + ": "
            + ranges + " " 
            + "Length: "+ getLength()
            + ", " 
            + "OffsetToDataInFile: " + getSourceOffset()
            + ", " 
            + "Destination Offset: " + getDestinationOffset();
    }
    
    /**
     * Parses "<prefix>:<op>:[<source>,<end>)->[<destination>,<end>) <length>[ <name>]". Both end
     * values are skipped and never checked. Example: "7:L:[100,110)->[0,10) 10 d.bin" gives a
     * literal of length 10 from 100 to 0 in d.bin.
     */
    public static DeltaCommand fromShortString(String l)
    {
        int opStart = textIndex(l, OP_START, 0) + OP_START.length();
        int opEnd = textIndex(l, OP_END, opStart);
        int sourceStart = opEnd + OP_END.length();
        int sourceEnd = textIndex(l, SOURCE_END, sourceStart);
        int destinationStart = textIndex(l, DESTINATION_START, sourceEnd) + DESTINATION_START.length();
        int destinationEnd = textIndex(l, DESTINATION_END, destinationStart);
        int lengthStart = textIndex(l, LENGTH_START, destinationEnd) + LENGTH_START.length();
        int lengthEnd = l.indexOf(LENGTH_END, lengthStart);
        int nameStart;
        int nameEnd;
        
        // No space after the length means no file name, which only a copy accepts.
        if(lengthEnd == -1)
        {
            lengthEnd = l.length();
            nameStart = nameEnd = -1;
        }
        else
        {
            nameStart = lengthEnd + LENGTH_END.length();
            // The name runs to the end of the line, so it may contain spaces.
            nameEnd = l.length();
        }
        
        String opText = l.substring(opStart, opEnd);
        String sourceText = l.substring(sourceStart, sourceEnd);
        String destinationText = l.substring(destinationStart, destinationEnd);
        String lengthText = l.substring(lengthStart, lengthEnd);
        String fileName = nameStart == -1 ? null : l.substring(nameStart, nameEnd);
        
        // A non-numeric field throws NumberFormatException.
        long source = Long.parseLong(sourceText);
        long destination = Long.parseLong(destinationText);
        long length = Long.parseLong(lengthText);
        
        // A copy ignores any trailing name.
        if(opText.equals(COPY_OP))
            return new CopyDeltaCommand(length, source, destination);
        else if(opText.equals(LITERAL_OP))
        {
            if(fileName == null)
                throw new RuntimeCommandException("CommandArrayLoader read in a null file name for a literal op");
            return new LiteralDeltaCommand(fileName, length, source, destination);
        }
        else
            throw new RuntimeCommandException("CommandArrayLoader found an unexpected op code [" + opText + "]");
    }
    
    /**
     * A missing marker throws instead of returning -1, so the substring offsets in fromShortString
     * never start from a negative index.
     */
    private static int textIndex(String line, String search, int start)
    {
        int i = line.indexOf(search, start);
        if(i == -1)
            throw new RuntimeCommandException("CommandArrayLoader did not find marker >>>" + search + "<<<");
        else
            return i;
    }

}
