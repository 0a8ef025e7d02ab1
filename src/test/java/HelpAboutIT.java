/*
 * Opens the help from the main menu, pages it down and back up, and closes it with the right soft
 * key. Then it opens the about text the same way and closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutIT
{
    /**
     * The test reads element 3 of lineInfo as the first line shown: 0 at the top, more after a
     * page down.
     */
    private static int firstLine(Phone phone) throws Exception
    {
        return ((int[])phone.get("lineInfo"))[3];
    }

    @Test
    public void popUpsPageAndClose() throws Exception
    {
        Phone phone = new Phone().toMainMenu();
        phone.pick(3);
        phone.waitFor("the help", () -> phone.showing(7, 1), 5000);
        // Text 18 still holds colour codes such as ^1, which the shown currentText no longer has,
        // so only the starts are compared.
        assertTrue(phone.text(18).startsWith("^1Menus^0"));
        assertTrue(phone.string("currentText").startsWith("Menus"));
        assertEquals(0, firstLine(phone));

        phone.press(Phone.DOWN);
        assertTrue("the second page", firstLine(phone) > 0);
        phone.press(Phone.UP);
        assertEquals(0, firstLine(phone));

        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 5000);

        phone.pick(4);
        phone.waitFor("the about text", () -> phone.showing(7, 1), 5000);
        assertTrue(phone.text(17).contains(phone.string("currentText").substring(0, 14)));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 5000);
    }
}
