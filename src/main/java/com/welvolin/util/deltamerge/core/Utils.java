/*
 * Static helpers for the delta-merge code: reading a byte range from a random-access file,
 * widening signed integers to unsigned values, packing a non-negative long into the fewest
 * big-endian bytes, and hex-encoding bytes for traces.
 */
package com.welvolin.util.deltamerge.core;

import com.welvolin.util.deltamerge.DeltaMergeLib;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class Utils
{

    // private constructor to make this class not instantiable
    private Utils()
    {
    }

    public static byte[] readFile(RandomAccessFile baseFile, long offset, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        try
        {
            baseFile.seek(offset);
            baseFile.readFully(bytes);
        }
        catch (EOFException e)
        {
            String fileDetails = "base file length: " + baseFile.length() + " offset: " + offset + " length: " + length;
            TraceUtil.logTrace("DMT - End Of File at " + fileDetails);
            // With zero injection on, the end-of-file error is logged and swallowed; bytes read
            // before the end stay and the rest keep their default zero.
            if (DeltaMergeLib.INJECT_ZEROS)
            {
                TraceUtil.logTrace("DMT - Warning, injecting zeros for " + fileDetails);
            }
            else
            {
                throw e;
            }
        }

        return bytes;
    }

    /**
     * Masking after widening drops sign extension: byte -1 becomes 255.
     */
    public static short getUnsignedByte(byte val)
    {
        short ret = val;
        ret &= 0xFF;
        return ret;
    }
    
    public static int getUnsignedShort(short val)
    {
        int ret = val;
        ret &= 0xFFFF;
        return ret;
    }

    public static long getUnsignedInt(int val)
    {
        long ret = val;
        ret &= 0xFFFFFFFFL;
        return ret;
    }

    /**
     * A negative long has no unsigned form that fits in a Java primitive, so it is rejected rather
     * than passed through.
     */
    public static long getUnsignedLong(long val)
    {
        if (val < 0)
        {
            throw new IllegalArgumentException("Cannot convert long [" + val + "] to an unsigned long since Java does not "
                    + "have a primitive datatype large enough");
        }
        return val;
    }

    /**
     * Picks 1, 2, 4 or 8 bytes by size and fills from the last index back, so the result is
     * big-endian: 70000 (0x11170) exceeds 0xFFFF and gives 00 01 11 70.
     */
    public static byte[] convertToByteArray(long unsignedLong)
    {
        byte[] dest;
        if (unsignedLong <= 0xFF)
        {
            dest = new byte[1];
        }
        else if (unsignedLong <= 0xFFFF)
        {
            dest = new byte[2];
        }
        else if (unsignedLong <= 0xFFFFFFFFL)
        {
            dest = new byte[4];
        }
        else
        {
            dest = new byte[8];
        }
        long tmpLong = unsignedLong;
        for (int i = dest.length - 1; i >= 0; i--)
        {
            dest[i] = (byte) (tmpLong & 0xFFL);
            tmpLong >>= Byte.SIZE;
        }
        return dest;
    }

    /**
     * Two uppercase hex digits per byte, zero-padded: {10, -1} gives 0AFF; null gives null.
     */
    public static String hexEncodeAsString(byte[] input)
    {
        if (input == null)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (byte tmpByte : input)
        {
            int i = tmpByte & 0xff;
            String paddedValue = Integer.toHexString(i).toUpperCase();
            buf.append(paddedValue.length() < 2 ? "0" + paddedValue : paddedValue);
        }

        return buf.toString();
    }

}
