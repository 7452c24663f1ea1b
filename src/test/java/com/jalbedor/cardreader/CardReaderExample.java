/*
 * Walks every slot through a whole session, printing card presence, the answer to reset, two
 * command answers and the answer after close, then powering the slot down.
 */
package com.jalbedor.cardreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: what an app on the terminal does with each slot.
 * Run it with `mvn -B test -Dtest=CardReaderExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

    @Test
    public void run() {
        for (CardReader.Device device : CardReader.Device.values()) {
            // Each slot is powered before its reader is built and checked.
            CardReader.powerOn(device);
            CardReader reader = new CardReader(device);
            System.out.println(device + " card present: " + reader.isCardPresent(device));
            System.out.println(device + " ATR: " + reader.open());
            System.out.println(device + " SELECT: " + reader.transmit("00A4040007A0000000031010"));
            System.out.println(device + " GET CHALLENGE: " + reader.transmit("0084000008"));
            reader.close(device);
            // Sent after close to show what a closed session returns.
            System.out.println(device + " after close: " + reader.transmit("0084000008"));
            CardReader.powerOff(device);
        }
    }
}
