package com.welvolin.util.deltamerge.core.commands;

import com.welvolin.util.deltamerge.DeltaMergeLibException;

/**
 * A {@link LiteralDeltaCommand} whose literal data is always a zero-filled buffer of the command length; the delta
 * file is never read.
 * 
 * <b>Important:</b> this is just a hard code of zeros and not an efficient zero hole detection and should only
 * used in specific situations for testing.
 */
public class ZeroLiteralDeltaCommand extends LiteralDeltaCommand {

	public ZeroLiteralDeltaCommand(String deltaFileName, long length, long offsetToLiteralInProvidedFile, long destinationOffset) {
		super(deltaFileName, length, offsetToLiteralInProvidedFile, destinationOffset);
	}
	
    /**
     * Returns zeros of the command length without opening the delta file or checking zero
     * injection. The file name is kept only for opcode and string output.
     */
    @Override
    public byte[] getLiteralData() throws DeltaMergeLibException {
        return new byte[(int) this.getLength()];
    }
}
