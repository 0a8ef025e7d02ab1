/*
 * Opens the second picture in the viewer, zooms it, turns it and pans it. It leaves and reopens to
 * check that the view is kept, then resets the view with the 0 key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PictureViewerIT
{
    /**
     * Picks main menu item 1 and waits for mode 9, which the tests take as the picture on screen.
     */
    private static void open(Phone phone) throws Exception
    {
        phone.pick(1);
        phone.waitFor("the picture", () -> phone.getInt("mode") == 9, 10000);
    }

    /**
     * Joins zoom, rotation and pan into one string, so a single equality checks all four fields.
     */
    private static String view(Phone phone) throws Exception
    {
        return phone.getInt("zoomPercent") + "% " + phone.getInt("rotation") + " " + phone.getInt("panX") + ","
                + phone.getInt("panY");
    }

    @Test
    public void zoomsTurnsPansKeepsAndResetsTheView() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        // DOWN and RIGHT on the main menu leave selectedIndex at 1 before the viewer opens.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        open(phone);
        assertEquals(1, phone.getInt("selectedIndex"));
        // autozoom fits the 400 x 480 picture to the 298 px high screen, rounded down to 60%
        assertEquals("60% 0 0,0", view(phone));

        // SELECT moves zoomPhase from 0 to 1, where UP zooms from 60% to 80% and RIGHT turns one
        // quarter.
        phone.press(Phone.SELECT);
        assertEquals(1, phone.getInt("zoomPhase"));
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT);
        assertEquals(80, phone.getInt("zoomPercent"));
        assertEquals(1, phone.getInt("rotation"));

        phone.press(Phone.SELECT);
        assertEquals("pan, as the picture is now bigger than the screen", 2, phone.getInt("zoomPhase"));
        String before = view(phone);
        phone.press(Phone.DOWN);
        assertNotEquals(before, view(phone));
        String kept = view(phone);

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 10000);
        open(phone);
        assertEquals(kept, view(phone));

        phone.press(Phone.RESET);
        phone.waitFor("the reset view", () -> phone.getInt("mode") == 9 && phone.getInt("rotation") == 0, 5000);
        assertEquals("60% 0 0,0", view(phone));
    }
}
