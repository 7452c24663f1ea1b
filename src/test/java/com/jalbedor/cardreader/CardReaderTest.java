/*
 * Tests CardReader's slot lifecycle: power switching card presence, open giving each slot's answer
 * to reset, transmit echoing a command's data, and transmit after close returning nothing.
 */
package com.jalbedor.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbedor.cardreader.CardReader.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs against the stand-in slot drivers in stubs/, which answer an APDU with its data field and 90 00.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    @Test
    public void powerOnOpensAndPowerOffClosesTheSlot() {
        CardReader reader = new CardReader(Device.PSAM1);
        // Powering on makes the first check true; powering off makes the second false.
        CardReader.powerOn(Device.PSAM1);
        assertTrue(reader.isCardPresent(Device.PSAM1));
        CardReader.powerOff(Device.PSAM1);
        assertFalse(reader.isCardPresent(Device.PSAM1));
    }

    @Test
    public void openGivesEachSlotsAnswerToReset() {
        // Each slot gives its own answer to reset, differing only in the last byte, with no power
        // call first.
        assertEquals("3B021401", new CardReader(Device.IC1).open());
        assertEquals("3B021402", new CardReader(Device.IC2).open());
        assertEquals("3B021403", new CardReader(Device.PSAM1).open());
    }

    @Test
    public void transmitGivesTheCardsAnswer() {
        CardReader reader = new CardReader(Device.IC2);
        reader.open();
        // With Lc 02 the data field is A0 b1, returned uppercase before 9000, so lowercase input
        // is accepted.
        assertEquals("A0B19000", reader.transmit("00a4040002A0b1"));
    }

    @Test
    public void transmitAfterCloseGivesNull() {
        CardReader reader = new CardReader(Device.IC1);
        reader.open();
        reader.close(Device.IC1);
        assertNull(reader.transmit("0084000008"));
    }

    @Test
    public void icSlotsHaveNoCardWithoutTheirStateFile() {
        CardReader reader = new CardReader(Device.IC1);
        // Neither IC slot is powered or given a state file here, so both report no card.
        assertFalse(reader.isCardPresent(Device.IC1));
        assertFalse(reader.isCardPresent(Device.IC2));
    }
}
