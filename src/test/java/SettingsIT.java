/*
 * Seeds stored views for the three pictures and changes the transition, delay, counter and buttons
 * with the keys. It then answers the reset question and checks that every stored view is cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsIT
{
    @Test
    public void changesTheSettingsAndResetsThePictures() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        // stored views of the three pictures, as the viewer leaves them
        phone.set("settings", new int[]{250000000, 200600521, 9951007});
        phone.pick(2);
        phone.waitFor("the settings", () -> phone.showing(7, 0) && phone.text(2).equals(phone.string("hintText")),
                5000);

        // Rows are taken in turn: RIGHT on the transition, LEFT on the delay, and SELECT on the
        // counter and the buttons, each turned off as asserted below.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        // a held or repeated arrow changes a value at most once a second
        Thread.sleep(1000);
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("transition", 2, phone.getInt("transitionType"));
        assertEquals("delay", 2, phone.getInt("slideDelay"));
        assertEquals("counter", false, phone.get("showCounter"));
        assertEquals("buttons", false, phone.get("showButtons"));

        // The row after the buttons opens the reset question, text 41, which SELECT accepts.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor("the reset question", () -> phone.getInt("menuStyle") == 3, 5000);
        assertEquals(phone.text(41), phone.string("currentText"));
        phone.press(Phone.SELECT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0) && phone.getInt("menuStyle") == 0, 5000);
        assertArrayEquals(new int[3], (int[])phone.get("settings"));
    }
}
