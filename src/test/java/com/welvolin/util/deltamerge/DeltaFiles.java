package com.welvolin.util.deltamerge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small librsync 0.9 delta files byte by byte, in the format that Delta.processDeltaFile reads.
 */
public final class DeltaFiles
{
    /**
     * A magic that differs only in its last byte, such as one ending in 0x37, is refused by Delta.
     */
    public static final byte[] MAGIC = bytes(0x72, 0x73, 0x02, 0x36);

    private DeltaFiles()
    {
    }

    public static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // The cast keeps only the low 8 bits, so callers can pass unsigned values such as 0xFF
            // or chars.
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** A big-endian number of 1, 2, 4 or 8 bytes. */
    public static byte[] number(int width, long value)
    {
        byte[] b = new byte[width];
        // Fills from the last byte backwards, so number(2, 300) gives {0x01, 0x2C}; bits beyond
        // the width are dropped, so number(1, 300) gives {0x2C}.
        for (int i = width - 1; i >= 0; i--)
        {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    /** Opcodes 65 - 68: the width of the length picks the opcode. */
    public static byte[] literal(int lengthWidth, String data)
    {
        // The length counts chars, and ISO-8859-1 writes one byte per char, so it equals the
        // data's byte count; literal(2, "bc") starts with opcode 66.
        return concat(bytes(65 + widthIndex(lengthWidth)), number(lengthWidth, data.length()), data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static byte[] literal(String data)
    {
        return literal(1, data);
    }

    /** Opcodes 69 - 84: the widths of the offset and of the length pick the opcode. */
    public static byte[] copy(int offsetWidth, int lengthWidth, long offset, long length)
    {
        // The offset width is the major index: copy(1, 1, ...) is 69, copy(2, 4, ...) is 69 + 4 +
        // 2 = 75, copy(8, 8, ...) is 84.
        return concat(bytes(69 + 4 * widthIndex(offsetWidth) + widthIndex(lengthWidth)), number(offsetWidth, offset), number(lengthWidth, length));
    }

    public static byte[] copy(long offset, long length)
    {
        // Both fields are one byte, so offsets or lengths above 255 are cut short; use the wide
        // overload for them.
        return copy(1, 1, offset, length);
    }

    /** The magic, the commands and the end opcode. */
    public static File delta(File file, byte[]... commands) throws IOException
    {
        return write(file, concat(MAGIC, concat(commands), bytes(0)));
    }

    public static File write(File file, byte[] content) throws IOException
    {
        Files.write(file.toPath(), content);
        return file;
    }

    public static File write(File file, String content) throws IOException
    {
        return write(file, content.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes a base file and the deltas base.1 .. base.3 into a folder; each newer delta copies across
     * copies and literals of the one before.
     *
     * @return the newest version, which the three deltas rebuild from the base
     */
    public static String chain(File dir, String baseName) throws IOException
    {
        write(new File(dir, baseName), "The quick brown fox jumps over the lazy dog");
        // v1: "The quick brown fox leaps over the lazy dog"
        delta(new File(dir, baseName + ".1"), copy(0, 20), literal("leaps"), copy(25, 18));
        // v2: "brown fox leaps over!The "
        delta(new File(dir, baseName + ".2"), copy(10, 20), literal("!"), copy(0, 4));
        // v3 copies "fox leaps over!" from offset 6 of v2, so each delta only makes sense applied
        // to the output of the one before.
        delta(new File(dir, baseName + ".3"), copy(6, 15), literal(" ok"));
        return "fox leaps over! ok";
    }

    private static int widthIndex(int width)
    {
        // Maps widths 1, 2, 4 and 8 to 0 - 3; any other width gives an opcode that disagrees with
        // the bytes number writes.
        return Integer.numberOfTrailingZeros(width);
    }

    public static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
