package net.torrevex.partner.assam.rootutil;

import java.util.Arrays;
import java.util.Vector;

import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Incoming messages are filed by thread id, so both sides must compute the same one. */
public class ThreadIdGeneratorTest {

    private static Vector<String> ids(String... ids) {
        return new Vector<String>(Arrays.asList(ids));
    }

    @Test
    public void sameParticipantsGiveTheSameThreadWhoeverComputesIt() {
        assertEquals(ThreadIdGenerator.generate("anna", ids("bob")), ThreadIdGenerator.generate("bob", ids("anna")));
        assertEquals(ThreadIdGenerator.generate("anna", ids("carl", "bob")),
                ThreadIdGenerator.generate("carl", ids("bob", "anna")));
        assertNotEquals(ThreadIdGenerator.generate("anna", ids("bob")), ThreadIdGenerator.generate("anna", ids("carl")));
    }
}
