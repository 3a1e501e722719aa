package com.welvolin.util.deltamerge.core.commands;

import com.welvolin.util.deltamerge.core.Utils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the {@link CommandArray} interface.
 * <p>
 * This implementation keeps the commands in an [ ArrayList ] and looks them up
 * by destination offset with an index search (using
 * {@link Collections#binarySearch(java.util.List, Object)}), so commands are
 * expected to be added in ascending destination offset order.
 * 
 */
public class SimpleCommandArray implements CommandArray {

	private List<DeltaCommand> mCommands;
	/**
	 * The comparator accepts both commands and Long offsets, because binarySearch compares the
	 * boxed offset key against list elements.
	 */
	private Comparator<Object> deltaCommandComparator = new DeltaCommandComparator();

	/**
	 * Creates an empty, simple implementation of a command array irrespective
	 * of how it is used by the upper layers.
	 * 
	 */
	protected SimpleCommandArray() {
		this.mCommands = new ArrayList<DeltaCommand>();
	}

	public CommandArrayStats stats() {
		return new CommandArrayStats() {
			public String toString() {
				return "simple stats: commands = " + SimpleCommandArray.this.size();
			}

			public void dump(PrintStream s) {
			};

			public long dataSize() {
				// Size estimate: a 4-byte header, then one opcode byte per command. Copy commands
				// add encoded offset and length. Literal commands add encoded length plus the raw
				// data bytes. Other command types add only the opcode.
				long size = 4; // header
				for (DeltaCommand c : mCommands) {
					size += 1; // opcode
					if (c instanceof CopyDeltaCommand) {
						size += Utils.convertToByteArray(c.getSourceOffset()).length; // offset
						size += Utils.convertToByteArray(c.getLength()).length; // length
					} else if (c instanceof LiteralDeltaCommand) {
						size += Utils.convertToByteArray(c.getLength()).length; // length
						size += c.getLength(); // data
					}
				}
				return size;
			}
		};
	}

	public void add(DeltaCommand pDC) {
		mCommands.add(pDC);
	}

	public int size() {
		return mCommands.size();
	}

	public boolean isEmpty() {
		return mCommands.isEmpty();
	}

	public DeltaCommand last() {
		// Returns null on an empty array instead of throwing.
		if (mCommands.isEmpty()) {
			return null;
		}
		return mCommands.get(mCommands.size() - 1);
	}

	public DeltaCommand closest(long pOffset) {
		int vIndex = findClosestOffsetLE(pOffset);
		if (vIndex < 0) {
			return null;
		}
		return get(vIndex);
	}

	public Iterator<DeltaCommand> iterator() {
		return new CommandArrayIterator(this);
	}

	private DeltaCommand get(int pIndex) {
		return mCommands.get(pIndex);
	}

	/**
	 * Finds the command whose destination offset is the closest LESS or EQUAL
	 * the provided offset.
	 * 
	 * @param pOffset
	 * @return the index or -1 if not found.
	 */
	private int findClosestOffsetLE(long pOffset) {
		int vIndex = Collections.binarySearch(mCommands, pOffset, deltaCommandComparator);
		// On a miss, binarySearch returns -(insertion point) - 1, so -vIndex - 2 is the index
		// before the insertion point. For example, with offsets 0, 100 and 200, a search for 150
		// returns -3, giving index 1 (offset 100). An offset before the first command gives -1.
		// With equal offsets, any of the matching indexes may be returned.
		return vIndex < 0 ? -vIndex - 2 : vIndex;
	}

	private static class DeltaCommandComparator implements Comparator<Object> {

		public int compare(Object o1, Object o2) {
			long l1 = 0;
			if (o1 instanceof DeltaCommand) {
				l1 = ((DeltaCommand) o1).getDestinationOffset();
			} else {
				l1 = (Long) o1;
			}
			long l2 = 0;
			if (o2 instanceof DeltaCommand) {
				l2 = ((DeltaCommand) o2).getDestinationOffset();
			} else {
				l2 = (Long) o2;
			}
			// Explicit comparison avoids the overflow that subtracting two longs and casting to
			// int could cause.
			if (l1 == l2) {
				return 0;
			} else if (l1 < l2) {
				return -1;
			} else {
				return 1;
			}
		}

	}

	/**
	 * add is the only mutator, so a change in size is enough to detect modification during
	 * iteration.
	 */
	private static class CommandArrayIterator implements Iterator<DeltaCommand> {

		private SimpleCommandArray commandArray;
		private int count, pos;

		public CommandArrayIterator(SimpleCommandArray commandArray) {
			this.commandArray = commandArray;
			count = commandArray.size();
			pos = 0;
		}

		public boolean hasNext() {
			if (count != commandArray.size()) {
				throw new ConcurrentModificationException("CommandArray modified while iterating");
			}
			return pos < count;
		}

		public DeltaCommand next() {
			if (count != commandArray.size()) {
				throw new ConcurrentModificationException("CommandArray modified while iterating");
			}
			DeltaCommand cmd = commandArray.get(pos);
			pos++;
			return cmd;
		}

		/**
		 * The modification check runs first, so a concurrent change is reported before the
		 * unsupported operation.
		 */
		public void remove() {
			if (count != commandArray.size()) {
				throw new ConcurrentModificationException("CommandArray modified while iterating");
			}
			throw new UnsupportedOperationException("remove is not supported by the: "
					+ this.getClass().getCanonicalName());

		}
	}

}
