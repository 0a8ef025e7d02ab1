/*
 * Builds a JAR with the zoom property false and checks that SELECT pans only a picture bigger than
 * the screen. Arrows must move the pan by 10, and the pan must be kept after leaving and
 * reopening.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZoomOffIT
{
    @Test
    public void withoutZoomSelectPansOnlyABigPicture() throws Exception
    {
        Phone phone = new Phone(Phone.variant("nozoom.jar", "zoom", "false")).toMainMenu();
        phone.pick(1);
        phone.waitFor("the small picture", () -> phone.getInt("mode") == 9, 10000);
        phone.press(Phone.SELECT);
        assertEquals("160 x 120 fits the screen: no pan", 0, phone.getInt("zoomPhase"));

        phone.press(Phone.RIGHT);
        phone.waitFor("the big picture", () -> phone.getInt("mode") == 9 && phone.getInt("selectedIndex") == 1, 5000);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.getInt("zoomPhase"));
        // RIGHT moves panX by +10 and UP moves panY by -10.
        phone.press(Phone.RIGHT);
        phone.press(Phone.UP);
        assertEquals(10, phone.getInt("panX"));
        assertEquals(-10, phone.getInt("panY"));

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 10000);
        // panX is cleared so only the stored view can bring back 10.
        phone.set("panX", 0);
        phone.pick(1);
        phone.waitFor("the big picture again", () -> phone.getInt("mode") == 9, 10000);
        assertEquals(10 + "," + -10, phone.getInt("panX") + "," + phone.getInt("panY"));
    }
}
