package com.welvolin.util.deltamerge.core.commands;

import com.welvolin.util.deltamerge.DeltaMergeLib;
import com.welvolin.util.deltamerge.DeltaMergeLibException;
import com.welvolin.util.deltamerge.core.TraceUtil;
import com.welvolin.util.deltamerge.core.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This command describes DELTA COPY operation that gets its data from literal
 * data stored in a delta file.
 * <p>
 * The two main features of this object are:
 * <ol>
 * <li>It has 'source' data - which points to the data inside the delta file. It
 * is stored as file name and the offset of the data inside this file.</li>
 * <li>It has the general copy command data, inherited from
 * {@link DeltaCommand}: the target ({destination}) file offset and the length
 * of the data to be copied.</li>
 * </ol>
 * The literal data is read from the specified Source File (delta file) at an
 * offset of {@link #getSourceOffset()} of {@link #getLength()} bytes, and is
 * only loaded when {@link #getLiteralData()} is called.
 * <p>
 * The opcode generated for this command depends on the length of the literal
 * data.
 */
public class LiteralDeltaCommand extends DeltaCommand {
	/**
	 * The opcode used to represent literals of up to 255 bytes length.
	 */
	public static final short DELTA_OP_LITERAL_N1 = 0x41;
	/**
	 * The opcode used to represent literals of up to 65535 bytes length
	 * ({@link Character#MAX_VALUE} = ({@link Short#MAX_VALUE} *2) + 1).
	 */
	public static final short DELTA_OP_LITERAL_N2 = 0x42;
	/**
	 * The opcode used to represent literals of up to 4294967295 bytes length.
	 */
	public static final short DELTA_OP_LITERAL_N4 = 0x43;
	/**
	 * The opcode used to represent literals of up to {@link Long#MAX_VALUE}
	 * bytes length.
	 */
	public static final short DELTA_OP_LITERAL_N8 = 0x44;

	private String mDeltaFileName;

	/**
	 * Creates a {@link LiteralDeltaCommand} using the parameters provided in
	 * this instance. The destination offset is not specified, and it will be
	 * set to 0. Consider using
	 * {@link #LiteralDeltaCommand(String, long, long, long)} if you know the
	 * destination offset when instantiating this
	 * 
	 * @param pDeltaFileName
	 *            the delta file that contains literal data
	 * @param pLength
	 *            the length of the literal data
	 * @param pOffsetToLiteralInProvidedFile
	 *            the offset inside {@code pDeltaFileName} where the literal
	 *            data starts
	 * @see #LiteralDeltaCommand(String, long, long, long)
	 */
	public LiteralDeltaCommand(String pDeltaFileName, long pLength, long pOffsetToLiteralInProvidedFile) {
		// The destination offset defaults to 0, so it must be set later if the literal does not
		// belong at the start of the destination.
		this(pDeltaFileName, pLength, pOffsetToLiteralInProvidedFile, 0L);
	}

	/**
	 * @param pDeltaFileName
	 *            the delta file that contains literal data
	 * @param pLength
	 *            the length of the literal data
	 * @param pOffsetToLiteralInProvidedFile
	 *            the offset inside {@code pDeltaFileName} where the literal
	 *            data starts
	 * @param pDestinationOffset
	 *            the offset in the destination file where the command must be
	 *            applied
	 */
	public LiteralDeltaCommand(String pDeltaFileName, long pLength, long pOffsetToLiteralInProvidedFile,
			long pDestinationOffset) {
		// The offset inside the delta file is stored as the base class source offset, which
		// getLiteralData reads from.
		super(pLength, pOffsetToLiteralInProvidedFile, pDestinationOffset);
		this.mDeltaFileName = pDeltaFileName;
	}

	/**
	 * Provides the actual data for the command. This is where the object will
	 * read the actual values from the source file (delta file) pointed to by
	 * this instance. Therefore, it is no surprise it may throw an IO exception
	 * if that file is not accessible in that moment.
	 * 
	 * @return a byte array containing the data that needs to be copied if this
	 *         command is executed in a stream.
	 * @throws DeltaMergeLibException
	 *             if the delta file cannot be read
	 */
	public byte[] getLiteralData() throws DeltaMergeLibException {
		try {
			// With zero injection on, the trace warning is logged for every call. Only a delta
			// file named "zero" yields a zero-filled buffer; any other name still reads the file.
			if (DeltaMergeLib.INJECT_ZEROS) {
				if(TraceUtil.isTraceEnabled()){
					TraceUtil.logTrace("DMT - Warning, returning zero literal data");
				}
				if (mDeltaFileName.equals("zero")) {
					return new byte[(int) getLength()];
				}
			}
			// The file is opened on every call and closed in the finally block, even when the read
			// fails. Repeated calls re-read the file each time.
			RandomAccessFile vDeltaFile = new RandomAccessFile(mDeltaFileName, "r");
			try {
				return Utils.readFile(vDeltaFile, getSourceOffset(), (int) getLength());
			} finally {
				vDeltaFile.close();
			}
		} catch (IOException e) {
			// The IOException is wrapped with the delta file name so the failing file can be
			// identified.
			throw new DeltaMergeLibException("Unexpected IO error encountered while reading from delta file ["
					+ mDeltaFileName + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the delta file name pointed to by this instance.
	 */
	public String getDeltaFileName() {
		return mDeltaFileName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvolin.util.deltamerge.core.commands.DeltaCommand#getCommandOpcode()
	 */
	@Override
	public short getCommandOpcode() throws DeltaMergeLibException {
		// The smallest length field that fits is chosen. For example, 255 gives N1, 256 gives N2,
		// and 70000 gives N4.
		if (getLength() <= 0xFF)
			return DELTA_OP_LITERAL_N1;
		if (getLength() <= 0xFFFF)
			return DELTA_OP_LITERAL_N2;
		if (getLength() <= 0xFFFFFFFFL)
			return DELTA_OP_LITERAL_N4;
		if (getLength() <= Long.MAX_VALUE)
			return DELTA_OP_LITERAL_N8;
		throw new DeltaMergeLibException(String.format("Unexpected literal length [%d] encountered", getLength()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvolin.util.deltamerge.core.commands.DeltaCommand#toShortString()
	 */
	@Override
	public String toShortString() {
		return super.toShortString() + " " + mDeltaFileName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + ", " + "DeltaFileName: " + mDeltaFileName;
	}

}
