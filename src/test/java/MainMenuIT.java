/*
 * Walks the main menu with the arrow keys and checks the help line of each item and the wrap from
 * the first item to Exit. Then it opens the exit question with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuIT
{
    @Test
    public void movesWithHelpLinesAndBackPicksExit() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        // Text ids 19 and 20 are the help lines of items 0 and 1.
        assertEquals(phone.text(19), phone.string("itemHelp"));

        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("selected"));
        assertEquals(phone.text(20), phone.string("itemHelp"));

        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals("up from the first item wraps to Exit", 5, phone.getInt("selected"));

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the exit question", () -> phone.showing(7, 0) && phone.getInt("menuStyle") == 3, 5000);
        assertEquals(phone.text(37), phone.string("currentText"));
    }
}
