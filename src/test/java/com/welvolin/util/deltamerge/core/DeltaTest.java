/*
 * Checks Delta against a 32-byte base. It covers parsing of every literal and copy width, a long
 * copy, merging two deltas and merging again on top, and the error each malformed file raises.
 * Files are built with DeltaFiles, and output is decoded as ISO-8859-1 so that each byte is one
 * char.
 */
package com.welvolin.util.deltamerge.core;

import static com.welvolin.util.deltamerge.DeltaFiles.bytes;
import static com.welvolin.util.deltamerge.DeltaFiles.concat;
import static com.welvolin.util.deltamerge.DeltaFiles.copy;
import static com.welvolin.util.deltamerge.DeltaFiles.literal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvolin.util.deltamerge.DeltaFiles;
import com.welvolin.util.deltamerge.DeltaMergeLibException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaTest
{
    private static final String BASE = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;

    @Before
    public void writeBase() throws Exception
    {
        base = DeltaFiles.write(tmp.newFile("base"), BASE);
    }

    private String apply(Delta delta) throws DeltaMergeLibException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        delta.apply(base.getPath(), out);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private Delta read(String name, byte[]... commands) throws Exception
    {
        return new Delta(DeltaFiles.delta(new File(tmp.getRoot(), name), commands).getPath());
    }

    @Test
    public void readsEveryLengthAndOffsetWidth() throws Exception
    {
        byte[][] commands = new byte[20][];
        commands[0] = literal(1, "a");
        commands[1] = literal(2, "bc");
        commands[2] = literal(4, "def");
        commands[3] = literal(8, "ghij");
        StringBuilder expected = new StringBuilder("abcdefghij");
        int[] widths = {1, 2, 4, 8};
        for (int i = 0; i < 16; i++)
        {
            // i / 4 picks the offset width and i % 4 the length width, so the 16 copies cover
            // opcodes 69 to 84; e.g. i = 5 gives widths 2 and 2 (opcode 74) and copy(5, 3), which
            // appends "567".
            commands[4 + i] = copy(widths[i / 4], widths[i % 4], i, 1 + i % 3);
            expected.append(BASE, i, i + 1 + i % 3);
        }

        assertEquals(expected.toString(), apply(read("widths", commands)));
    }

    @Test
    public void appliesACopyLongerThanOneReadBlock() throws Exception
    {
        byte[] large = new byte[50000];
        for (int i = 0; i < large.length; i++)
        {
            large[i] = (byte) (i % 251);
        }
        base = DeltaFiles.write(tmp.newFile("large"), large);

        // A 1-byte offset and a 2-byte length, which holds 49999: the whole base after its first
        // byte.
        assertEquals(new String(large, 1, 49999, StandardCharsets.ISO_8859_1), apply(read("long", copy(1, 2, 1, 49999))));
    }

    @Test
    public void mergeSplitsACopyThatSpansOlderCommands() throws Exception
    {
        // v1 = "01234abcdeKLMNO"
        Delta prior = read("prior", copy(0, 5), literal("abcde"), copy(20, 5));
        // copy(3, 10) takes v1[3..13): two bytes of the first copy, all five literal bytes and
        // three of the last copy, so the merge must split it into three pieces.
        Delta next = read("next", copy(3, 10), literal("?"));

        Delta merged = new Delta(prior, next);

        assertEquals("34abcdeKLM?", apply(merged));
        // merging on top looks the pieces up by their destination offsets
        assertEquals("cdeKLM", apply(new Delta(merged, read("last", copy(4, 6)))));
        try
        {
            // Bytes 10 to 19 are asked of a 15-byte v1.
            new Delta(prior, read("pastEnd", copy(10, 10)));
            fail("a copy past the end of the older version was merged");
        }
        catch (DeltaMergeLibException e)
        {
            // expected: no older command covers the rest
        }
    }

    @Test
    public void rejectsMalformedDeltaFiles() throws Exception
    {
        assertRejected("magic", bytes('r', 's', 2, 0x37, 0));
        assertRejected("Unknown command [1]", concat(DeltaFiles.MAGIC, bytes(1)));
        // Opcode 70 is a 1-byte offset and a 2-byte length; the offset 5 is read, but only one
        // length byte follows.
        assertRejected("Unexpected EOF", concat(DeltaFiles.MAGIC, bytes(70, 5, 0)));
        // The literal claims 10 bytes, but only 2 follow.
        assertRejected("Could not skip past the literal data", concat(DeltaFiles.MAGIC, bytes(65, 10, 'a', 'b')));
        // A zero-length copy is refused even though the end opcode follows.
        assertRejected("Unexpected block size [0]", concat(DeltaFiles.MAGIC, copy(0, 0), bytes(0)));
    }

    private void assertRejected(String message, byte[] content) throws Exception
    {
        File file = DeltaFiles.write(tmp.newFile(), content);
        try
        {
            // The constructor alone must throw, so these checks run while the file is read, not
            // when it is applied.
            new Delta(file.getPath());
            fail("accepted a delta without " + message);
        }
        catch (DeltaMergeLibException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
