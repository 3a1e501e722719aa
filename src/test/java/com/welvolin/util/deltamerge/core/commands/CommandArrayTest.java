/*
 * Checks that ChainedCommandArray answers like SimpleCommandArray. The first test merges the same
 * pair of deltas with the factory switched to each storage and expects one output. The second
 * fills both arrays with the same hand-built commands and compares last(), the iteration and
 * closest(). Each answer is judged by where a byte comes from, not by which object returns it. The
 * factory setting is global, so it is saved when the test instance is built and restored after
 * each test.
 */
package com.welvolin.util.deltamerge.core.commands;

import static com.welvolin.util.deltamerge.DeltaFiles.copy;
import static com.welvolin.util.deltamerge.DeltaFiles.literal;
import static org.junit.Assert.assertEquals;

import com.welvolin.util.deltamerge.DeltaFiles;
import com.welvolin.util.deltamerge.core.Delta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandArrayTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final boolean useChains = CommandArrayFactory.useChains();

    @After
    public void restoreFactory()
    {
        CommandArrayFactory.toggle(useChains);
    }

    @Test
    public void chainedAndSimpleStorageMergeTheSame() throws Exception
    {
        File base = DeltaFiles.write(tmp.newFile("base"), "0123456789ABCDEFGHIJ");
        // v1 = "012301230123abcdefABFG4567": repeated copies, sequential literals, sequential copies, merged copies
        File prior = DeltaFiles.delta(tmp.newFile("prior"), copy(0, 4), copy(0, 4), copy(0, 4),
                literal(2, "ab"), literal(2, "cd"), literal(2, "ef"), copy(10, 2), copy(15, 2), copy(4, 2), copy(6, 2));
        // Each copy reads across one kind of run in v1. copy(2, 12) gives "2301230123ab", ending
        // inside the literals. The three copy(14, 2) give "cdcdcd". copy(16, 9) gives "efABFG456",
        // stopping one byte before the end of the joined 4567 copies.
        File next = DeltaFiles.delta(tmp.newFile("next"), copy(2, 12), copy(14, 2), copy(14, 2), copy(14, 2), copy(16, 9), literal("!"));

        for (boolean chains : new boolean[] {true, false})
        {
            CommandArrayFactory.toggle(chains);
            // Both deltas are parsed and merged after the toggle, under the storage just chosen.
            Delta merged = new Delta(new Delta(prior.getPath()), new Delta(next.getPath()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            merged.apply(base.getPath(), out);

            assertEquals("chains " + chains, "2301230123abcdcdcdefABFG456!", new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void chainedArrayAnswersLikeTheSimpleArray()
    {
        List<DeltaCommand> commands = new ArrayList<DeltaCommand>();
        // repeated, sequential (a source gap of 3), merged, then a source gap of 2 that is none of them
        long[][] copies = {{4, 0}, {4, 0}, {4, 0}, {4, 100}, {4, 107}, {4, 114}, {4, 200}, {6, 204}, {4, 300}, {4, 306}};
        for (long[] c : copies)
        {
            add(commands, new CopyDeltaCommand(c[0], c[1]));
        }
        // merged to 16000, 32000 and 36000 bytes, then literals of other files that continue the source but must not join
        add(commands, new LiteralDeltaCommand("a", 8000, 0));
        add(commands, new LiteralDeltaCommand("a", 8000, 8000));
        add(commands, new LiteralDeltaCommand("a", 16000, 16000));
        add(commands, new LiteralDeltaCommand("a", 4000, 32000));
        add(commands, new LiteralDeltaCommand("b", 10, 36000));
        add(commands, new LiteralDeltaCommand("c", 5, 36010));
        long[][] literals = {{5, 50}, {5, 50}, {5, 50}, {5, 60}, {5, 68}, {5, 76}, {5, 90}, {5, 97}};
        for (long[] l : literals)
        {
            add(commands, new LiteralDeltaCommand("b", l[0], l[1]));
        }
        // past 2^31: destinations only (mixed), then source offsets too (long)
        add(commands, new CopyDeltaCommand(3000000000L, 0));
        add(commands, new CopyDeltaCommand(4, 10));
        add(commands, new CopyDeltaCommand(4, 14));
        add(commands, new LiteralDeltaCommand("a", 7, 30));
        add(commands, new LiteralDeltaCommand("a", 7, 37));
        add(commands, new CopyDeltaCommand(4, 5000000000L));
        add(commands, new CopyDeltaCommand(4, 5000000004L));
        add(commands, new LiteralDeltaCommand("a", 3, 6000000000L));
        add(commands, new LiteralDeltaCommand("a", 3, 6000000003L));

        ChainedCommandArray chained = new ChainedCommandArray();
        SimpleCommandArray simple = new SimpleCommandArray();
        for (DeltaCommand c : commands)
        {
            chained.add(c);
            simple.add(c);
            long end = c.getDestinationOffset() + c.getLength() - 1;
            // The third {4, 0} copy has destination 8, so its last byte, 11, must read "copy @3"
            // in both arrays, whichever object each returns.
            assertEquals("last after " + c, describe(simple.last(), end), describe(chained.last(), end));
        }

        // Comparing joined runs ignores how either array splits or joins commands inside; e.g. the
        // four "a" literals become "literal a [0+36000)->42".
        assertEquals(runs(simple), runs(chained));
        for (DeltaCommand c : commands)
        {
            // The first, middle and last byte of each; for the 3000000000-byte copy at destination
            // 36097, the middle byte 1500036097 must read "copy @1500000000".
            for (long offset : new long[] {c.getDestinationOffset(), c.getDestinationOffset() + c.getLength() / 2,
                    c.getDestinationOffset() + c.getLength() - 1})
            {
                assertEquals("closest(" + offset + ")", describe(simple.closest(offset), offset), describe(chained.closest(offset), offset));
            }
        }
    }

    private static void add(List<DeltaCommand> commands, DeltaCommand c)
    {
        DeltaCommand previous = commands.isEmpty() ? null : commands.get(commands.size() - 1);
        // Destinations run on without gaps, as in a parsed delta, which puts the commands after
        // the huge copy past 2^31.
        c.setDestinationOffset(previous == null ? 0 : previous.getDestinationOffset() + previous.getLength());
        commands.add(c);
    }

    private static String source(DeltaCommand c)
    {
        // Literals are labelled with their file name so that literals of different files never
        // join.
        return c instanceof LiteralDeltaCommand ? "literal " + ((LiteralDeltaCommand) c).getDeltaFileName() : "copy";
    }

    /** Where the byte at this destination offset comes from, by the command that should cover it. */
    private static String describe(DeltaCommand c, long offset)
    {
        if (c == null || offset < c.getDestinationOffset() || offset >= c.getDestinationOffset() + c.getLength())
        {
            return "not covered by " + c;
        }
        return source(c) + " @" + (c.getSourceOffset() + offset - c.getDestinationOffset());
    }

    /** The iterated commands, with neighbours that continue each other's source joined, so that only the bytes covered count. */
    private static List<String> runs(CommandArray array)
    {
        List<String> runs = new ArrayList<String>();
        String source = null;
        long destination = 0, sourceOffset = 0, length = 0;
        for (DeltaCommand c : array)
        {
            // A command joins the current run only if its label matches and both its destination
            // and its source continue exactly where the run ends. For example, {4, 200} then {6,
            // 204} become "copy [200+10)->24", while the repeated {4, 0} copies stay apart.
            if (!(source(c).equals(source) && c.getDestinationOffset() == destination + length && c.getSourceOffset() == sourceOffset + length))
            {
                if (source != null)
                {
                    runs.add(source + " [" + sourceOffset + "+" + length + ")->" + destination);
                }
                source = source(c);
                destination = c.getDestinationOffset();
                sourceOffset = c.getSourceOffset();
                length = 0;
            }
            length += c.getLength();
        }
        // The last run is added here, since no later command closes it.
        runs.add(source + " [" + sourceOffset + "+" + length + ")->" + destination);
        return runs;
    }
}
