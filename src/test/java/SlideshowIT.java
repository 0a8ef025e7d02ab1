/*
 * Plays the slideshow from the first picture and checks the pause and play buttons by a pixel. It
 * pauses past the delay, steps back while paused and resumes, checking that the rest of the delay
 * is kept. Then it returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlideshowIT
{
    @Test
    public void playsPausesStepsAndReturns() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        phone.pick(0);
        phone.waitFor("the first picture", () -> phone.getInt("mode") == 11, 10000);
        assertEquals(0, phone.getInt("selectedIndex"));
        Thread.sleep(200);
        // the pause button (pause.png) in the lower left corner while playing
        assertEquals(0xe0c020, phone.pixel(2, 295));

        // Waits for selectedIndex to reach 2, then for mode 11 again before SELECT is pressed.
        phone.waitFor("two pictures to pass", () -> phone.getInt("selectedIndex") == 2, 20000);
        phone.waitFor("the third picture", () -> phone.getInt("mode") == 11, 10000);

        phone.press(Phone.SELECT);
        phone.waitFor("the pause", () -> phone.getInt("mode") == 12, 5000);
        Thread.sleep(4000);
        assertEquals("paused past the delay", 12, phone.getInt("mode"));
        assertEquals(2, phone.getInt("selectedIndex"));
        assertEquals("the play button", 0x20c020, phone.pixel(2, 295));

        phone.press(Phone.LEFT);
        phone.waitFor("the step back, still paused", () -> phone.getInt("mode") == 12, 10000);
        assertEquals(1, phone.getInt("selectedIndex"));
        // 3.5 s pass while paused, yet 1.5 s after resuming the index is still 1, so paused time
        // does not count toward the delay.
        Thread.sleep(3500);

        phone.press(Phone.SELECT);
        phone.waitFor("the slideshow to resume", () -> phone.getInt("mode") == 11, 10000);
        Thread.sleep(1500);
        assertEquals("the delay goes on from where the pause stopped it", 1, phone.getInt("selectedIndex"));
        phone.waitFor("the rest of the delay", () -> phone.getInt("selectedIndex") == 2 && phone.getInt("mode") == 11,
                5000);

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 10000);
    }
}
