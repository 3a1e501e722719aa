package com.welvolin.util.deltamerge.core.commands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeltaCommandTest
{
    @Test
    public void dumpLinesParseBackToTheSameCommand()
    {
        DeltaCommand[] commands = {new CopyDeltaCommand(7, 300, 12), new LiteralDeltaCommand("/deltas/BASE.2", 5, 40, 19)};
        for (DeltaCommand c : commands)
        {
            DeltaCommand back = DeltaCommand.fromShortString("3:" + c.toShortString());

            assertEquals(c.getClass(), back.getClass());
            assertEquals(c.getSourceOffset(), back.getSourceOffset());
            assertEquals(c.getDestinationOffset(), back.getDestinationOffset());
            assertEquals(c.getLength(), back.getLength());
        }
        LiteralDeltaCommand literal = (LiteralDeltaCommand) DeltaCommand.fromShortString("3:" + commands[1].toShortString());
        assertEquals("BASE.2", literal.getDeltaFileName());
    }

    @Test(expected = RuntimeCommandException.class)
    public void refusesAnUnknownOpLetter()
    {
        DeltaCommand.fromShortString("3:X:[0,4)->[0,4) 4");
    }
}
