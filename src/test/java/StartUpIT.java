/*
 * Polls the mode every 2 ms from a fresh start until the welcome prompt shows, and checks that
 * loading mode 0 and splash mode 4 were seen. It also checks the picture ids, the prompt text and
 * the box colour, then goes on to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartUpIT
{
    @Test
    public void loadsThenShowsSplashWelcomePromptAndMainMenu() throws Exception
    {
        Phone phone = new Phone();
        Set<Integer> modes = new HashSet<Integer>();

        while (!phone.showing(5, 1))
        {
            modes.add(phone.getInt("mode"));
            Thread.sleep(2);
        }

        assertTrue("loading and splash modes seen: " + modes, modes.contains(0) && modes.contains(4));
        // With every picture present, ids 0, 1 and 2 are found.
        assertArrayEquals(new int[]{0, 1, 2}, (int[])phone.get("pictureIds"));
        assertEquals(phone.text(40), phone.string("currentText"));
        // the prompt's box is drawn in colorDark from id.txt, on the first paint after the mode is set
        phone.waitFor("the prompt box in colorDark", () -> phone.pixel(120, 150) == 0x102030, 2000);

        phone.press(Phone.SELECT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 15000);
        assertEquals("Picture Viewer", phone.string("hintText"));
    }
}
