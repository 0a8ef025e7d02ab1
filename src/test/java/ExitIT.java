/*
 * Changes one setting, stores a packed picture view and exits through the exit question. It then
 * checks the farewell screen, that the MIDlet is destroyed and that applSave holds one record. A
 * second Phone, which shares the in-memory record store, must read back the transition type and
 * the stored views.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitIT
{
    @Test
    public void savesOnExitAndReadsBackOnTheNextStart() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        phone.pick(2);
        phone.waitFor("the settings", () -> phone.showing(7, 0) && phone.text(2).equals(phone.string("hintText")),
                5000);
        // RIGHT on the first settings row is the change that leaves transitionType at 2, as the
        // second start asserts.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0) && phone.getInt("selected") == 0, 5000);
        phone.set("settings", new int[]{0, 200600521, 0});

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the exit question", () -> phone.getInt("menuStyle") == 3, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("the farewell", () -> phone.getInt("mode") == 14, 10000);
        // The sleep lets the farewell be painted before its pixel is read.
        Thread.sleep(200);
        assertEquals("the farewell's background", 0x203040, phone.pixel(5, 5));
        phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10000);

        RecordStore store = RecordStore.openRecordStore("applSave", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // This start gets the record store the first one left, so it loads what the exit saved.
        Phone again = new Phone();
        again.waitFor("the welcome prompt", () -> again.showing(5, 1), 30000);
        assertTrue(again.midlet != phone.midlet);
        assertEquals(2, again.getInt("transitionType"));
        assertArrayEquals(new int[]{0, 200600521, 0}, (int[])again.get("settings"));
    }
}
