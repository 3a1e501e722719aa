/*
 * Checks that a command's toShortString line, with a "3:" prefix, parses back through
 * fromShortString to the same class, offsets and length. It also checks that a parsed literal can
 * still read its bytes from the named delta file, and that an unknown op letter fails.
 */
package com.welvolin.util.deltamerge.core.commands;

import static org.junit.Assert.assertEquals;

import com.welvolin.util.deltamerge.DeltaFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaCommandTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dumpLinesParseBackToTheSameCommand() throws Exception
    {
        File delta = DeltaFiles.write(tmp.newFile("BASE.2"), "0123456789");
        // The literal names the file holding "0123456789" with length 5 and source offset 3, so
        // its data must be "34567".
        DeltaCommand[] commands = {new CopyDeltaCommand(7, 300, 12), new LiteralDeltaCommand(delta.getPath(), 5, 3, 19)};
        for (DeltaCommand c : commands)
        {
            DeltaCommand back = DeltaCommand.fromShortString("3:" + c.toShortString());

            assertEquals(c.getClass(), back.getClass());
            assertEquals(c.getSourceOffset(), back.getSourceOffset());
            assertEquals(c.getDestinationOffset(), back.getDestinationOffset());
            assertEquals(c.getLength(), back.getLength());
        }
        // the literal read back still finds its data in the delta's own folder
        LiteralDeltaCommand literal = (LiteralDeltaCommand) DeltaCommand.fromShortString("3:" + commands[1].toShortString());
        assertEquals("34567", new String(literal.getLiteralData(), StandardCharsets.ISO_8859_1));
    }

    @Test(expected = RuntimeCommandException.class)
    public void refusesAnUnknownOpLetter()
    {
        // The method declares no checked exception, so RuntimeCommandException is unchecked.
        DeltaCommand.fromShortString("3:X:[0,4)->[0,4) 4");
    }
}
