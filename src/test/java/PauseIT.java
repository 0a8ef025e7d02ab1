/*
 * Hides the canvas during the slideshow and checks that the pause screen shows white text on
 * black. The screen must outlast the slide delay and give way to the slideshow on a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseIT
{
    @Test
    public void hidingTheSlideshowPausesUntilAKey() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        phone.pick(0);
        phone.waitFor("the slideshow", () -> phone.getInt("mode") == 11, 10000);

        phone.canvasClass.getMethod("hideNotify").invoke(phone.get("canvas"));
        phone.waitFor("the pause screen", () -> phone.getInt("mode") == 3, 5000);
        Thread.sleep(500);
        // The message row is half the 298 px screen height, less 17, plus 8: 149 - 17 + 8 = 140.
        int y = 298 / 2 - 17 + 8;
        boolean text = false;

        for (int x = 0; x < 240; x++)
        {
            text |= phone.pixel(x, y) == 0xffffff;
        }

        assertTrue("the pause message in colorNone on black", text && phone.pixel(5, 5) == 0);
        Thread.sleep(3500);
        assertEquals(3, phone.getInt("mode"));

        phone.press(Phone.DOWN);
        phone.waitFor("the slideshow again", () -> phone.getInt("mode") == 11, 5000);
    }
}
