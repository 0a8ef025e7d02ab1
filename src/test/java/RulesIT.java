/*
 * Parks one Phone on the pause screen, then calls the canvas's methods through Phone.call and sets
 * its static fields through Phone.set. The methods cover view packing, list parsing, text mapping,
 * layout, font chunks, animation steps, index wrapping, pixel turning and saving. All tests share
 * that canvas's static state, so each test sets the fields it reads and puts back the ones others
 * depend on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called by reflection while the MIDlet's thread waits on the pause
 * screen, which reads none of the state these tests change.
 */
public class RulesIT
{
    /**
     * Shared by every test, which JUnit runs in no order a test can count on.
     */
    private static Phone phone;

    @BeforeClass
    public static void parkOnThePauseScreen() throws Exception
    {
        phone = new Phone().toMainMenu();
        phone.pick(0);
        phone.waitFor("the slideshow", () -> phone.getInt("mode") == 11, 10000);
        phone.canvasClass.getMethod("hideNotify").invoke(phone.get("canvas"));
        phone.waitFor("the pause screen", () -> phone.getInt("mode") == 3, 5000);
    }

    private static int[] settings() throws Exception
    {
        return (int[])phone.get("settings");
    }

    private static String view() throws Exception
    {
        return phone.getInt("zoomPercent") + "% " + phone.getInt("rotation") + " " + phone.getInt("panX") + ","
                + phone.getInt("panY") + " fit " + phone.get("fitPending");
    }

    @Test
    public void packsAndUnpacksAPictureView() throws Exception
    {
        // An all-zero settings array holds no view, so restoring slot 0 gives 100%, no turn, no
        // pan and fitPending true.
        phone.set("settings", new int[3]);
        phone.call("restoreSetting", 0);
        assertEquals("no stored view fits the picture", "100% 0 0,0 fit true", view());

        phone.set("zoomEnabled", true);
        // Slot 1 takes zoom 80, pan 60,52 and rotation 1 and packs them into 200600521.
        // restoreSetting unpacks the same fields with fitPending false.
        phone.call("storeSetting", 1, 80, 60, 52, 1);
        assertEquals(200600521, settings()[1]);
        phone.call("restoreSetting", 1);
        assertEquals("80% 1 60,52 fit false", view());

        phone.set("zoomEnabled", false);
        // With zoom off, slot 2 packs 100%, pan -5,7 and no turn into 9951007, and the negative
        // pan must come back signed.
        phone.call("storeSetting", 2, 100, -5, 7, 0);
        assertEquals(9951007, settings()[2]);
        phone.set("panX", 0);
        phone.call("restoreSetting", 2);
        assertEquals(-5, phone.getInt("panX"));
        assertEquals(7, phone.getInt("panY"));
        phone.set("zoomEnabled", true);
    }

    @Test
    public void parsesKeyAndColourLists() throws Exception
    {
        assertArrayEquals(new int[]{12, 31, -6, -16777216}, (int[])phone.call("parseIntList",
                "12, 0x1F,-6,-16777216".toCharArray()));
        assertEquals(0, phone.getInt("uiMode"));

        // A UI entry makes the result null and sets uiMode 1, and UI_SWITCH sets 2, so uiMode is
        // reset to 0 after each.
        assertNull(phone.call("parseIntList", "-6,UI".toCharArray()));
        assertEquals(1, phone.getInt("uiMode"));

        phone.set("uiMode", 0);
        assertNull(phone.call("parseIntList", "UI_SWITCH".toCharArray()));
        assertEquals(2, phone.getInt("uiMode"));
        phone.set("uiMode", 0);
    }

    @Test
    public void mapsTextBytesAndColourCodes() throws Exception
    {
        // The real tables are kept and put back in finally, since other tests and the MIDlet read
        // them.
        Object strings = phone.get("textStrings");
        Object map = phone.get("textCharMap");
        phone.set("textStrings", new byte[][]{{65, 66, (byte)200, 66}});
        // Read as triples of first byte, count and first char: 65 and 66 become 'a' and 'b', and
        // 200 becomes U+263A. Id 1, past the single string, reads as empty.
        phone.set("textCharMap", new int[]{65, 2, 'a', 200, 1, 0x263a});

        try
        {
            assertEquals("ab\u263ab", phone.text(0));
            assertEquals("", phone.text(1));
        }
        finally
        {
            phone.set("textStrings", strings);
            phone.set("textCharMap", map);
        }

        // ^n picks colorCodes[n]; a code past the table keeps the colour
        phone.call("setText", "a^1bc^9d^2e".toCharArray(), 1, 1);
        // Each run is start << 16 plus length, then its colour. So 'a' at 0 for 1 is colorNone, bc
        // at 1 for 2 is red after ^1, d at 3 stays red under ^9, and e at 4 is green after ^2.
        int none = phone.getInt("colorNone"), red = phone.getInt("colorRed"), green = phone.getInt("colorGreen");
        assertEquals("abcde", phone.string("currentText"));
        assertArrayEquals(new int[]{1, none, (1 << 16) + 2, red, (3 << 16) + 1, red, (4 << 16) + 1, green},
                (int[])phone.get("inlineStyles"));
    }

    @Test
    public void laysOutLinesAndPages() throws Exception
    {
        // Backslash ends a line and ~ ends a page, giving three lines stored from data[17] as
        // start << 16 plus length: one at 0 for 3, two at 4 for 3, three four at 8 for 10. data[3]
        // and data[4] bound the page, end excluded.
        char[] text = "one\\two~three four".toCharArray();
        int[] data = (int[])phone.call("layoutText", text, '\0', 240, 1000, 0, 2, true);
        assertEquals(3, data[0]);
        assertArrayEquals(new int[]{3, 4 << 16 | 3, 8 << 16 | 10}, Arrays.copyOfRange(data, 17, 20));
        assertEquals("the first page ends at the page break", 0 + "-" + 2, data[3] + "-" + data[4]);

        phone.call("nextPage", text, data);
        assertEquals(2 + "-" + 3, data[3] + "-" + data[4]);
        assertTrue((Boolean)phone.call("isLayoutDone", data));
        phone.call("previousPage", text, data);
        assertEquals(0 + "-" + 2, data[3] + "-" + data[4]);

        char[] words = "one two".toCharArray();
        // A width of only the first five chars can't hold "one two", so the layout wraps after the
        // space into two lines.
        int width = (Integer)phone.call("measureText", 0, words, 0, 5);
        data = (int[])phone.call("layoutText", words, '\0', width, 1000, 0, 2, true);
        assertArrayEquals("wrapped at the space", new int[]{2, 3, 4 << 16 | 3}, new int[]{data[0], data[17], data[18]});
    }

    @Test
    public void readsChunksOfThePackedFile() throws Exception
    {
        InputStream in = phone.midlet.getClass().getResourceAsStream("/FONT.bin");
        ByteArrayOutputStream file = new ByteArrayOutputStream();

        for (int c; (c = in.read()) != -1; )
        {
            file.write(c);
        }

        byte[] bytes = file.toByteArray();
        // After 3 leading bytes come five big-endian ints, the chunk bounds: chunk n runs from
        // offsets[n] to offsets[n + 1].
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(bytes, 3, 20));
        int[] offsets = new int[5];

        for (int i = 0; i < 5; i++)
        {
            offsets[i] = header.readInt();
        }

        phone.call("openFontFile", "/FONT.bin");
        assertArrayEquals(offsets, (int[])phone.get("fontIndex"));
        assertEquals(offsets[0], phone.getInt("fontDataPos"));

        assertArrayEquals(Arrays.copyOfRange(bytes, offsets[3], offsets[4]), (byte[])phone.call("readFontChunk",
                "/FONT.bin", 3));
        assertArrayEquals("back to an earlier chunk", Arrays.copyOfRange(bytes, offsets[1], offsets[2]),
                (byte[])phone.call("readFontChunk", "/FONT.bin", 1));

        phone.call("closeFontFile");
        assertNull(phone.get("fontIndex"));
    }

    private static String steps(int slot, int count) throws Exception
    {
        String values = "";

        for (int i = 0; i < count; i++)
        {
            values += phone.call("stepAnim", slot) + (((boolean[])phone.get("animDone"))[slot] ? "!" : "") + " ";
        }

        return values.trim();
    }

    @Test
    public void stepsAnimations() throws Exception
    {
        // 0 to 10 in 3 fixed steps: 10 / 3 gives 3 and 6, and the last step lands on 10 and sets
        // animDone.
        phone.call("startAnim", 7, 0, 10, 0, 3, 1, false);
        assertEquals("fixed steps snap to the end", "3 6 10!", steps(7, 3));

        // 0 to 2 in two steps with a count of 2: the step that would reach 2 goes back to 0, and
        // the second pass ends on 2.
        phone.call("startAnim", 7, 0, 2, 0, 2, 2, false);
        assertEquals("one repeat starts over from 0", "1 0 1 2!", steps(7, 4));

        // With -1 and yoyo on, 0 to 4 in two steps goes 2, 4, 2, 0 and on, never marking done.
        phone.call("startAnim", 7, 0, 4, 0, 2, -1, true);
        assertEquals("yoyo runs back and forth", "2 4 2 0 2", steps(7, 5));

        // Steps -1 with 300 makes the slot follow time, so it reaches 1000 only once 300 ms have
        // passed.
        phone.call("startAnim", 8, 0, 1000, 300, -1, 1, false);
        int early = (Integer)phone.call("stepAnim", 8);
        assertTrue(early < 1000 && !((boolean[])phone.get("animDone"))[8]);
        Thread.sleep(350);
        assertEquals("time based", "1000!", steps(8, 1));
    }

    @Test
    public void wrapsThePictureIndex() throws Exception
    {
        // From index 2, nextItem(true) wraps to 0 and keeps 2 in prevIndex, and nextItem(false)
        // wraps back to 2.
        phone.set("selectedIndex", 2);
        assertEquals(0, phone.call("nextItem", true));
        assertEquals(2, phone.getInt("prevIndex"));
        assertEquals(2, phone.call("nextItem", false));
        assertEquals(2, phone.getInt("selectedIndex"));
    }

    private static int[] turned(int rotation) throws Exception
    {
        phone.set("fitPending", false);
        phone.set("panX", 0);
        phone.set("panY", 0);
        phone.set("prevZoom", 100);
        int[] pixels = (int[])phone.call("scaleToPixels", Image.createRGBImage(new int[]{1, 2, 3, 4, 5, 6}, 3, 2,
                false), 100, rotation);

        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] &= 0xffffff;
        }

        return pixels;
    }

    @Test
    public void turnsPixelsAQuarterAtATime() throws Exception
    {
        // source rows 1 2 3 and 4 5 6; turns are clockwise
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, turned(0));
        // A quarter turn gives rows 4 1, 5 2 and 6 3: each new row reads a source column from
        // bottom to top.
        assertArrayEquals(new int[]{4, 1, 5, 2, 6, 3}, turned(1));
        assertArrayEquals(new int[]{6, 5, 4, 3, 2, 1}, turned(2));
        assertArrayEquals(new int[]{3, 6, 2, 5, 1, 4}, turned(3));
        assertFalse((Boolean)phone.get("overflow"));
    }

    @Test
    public void readsViewsBackOnlyForTheSamePictureCount() throws Exception
    {
        // The state is saved with a picture count of 4 and loaded with 3: transitionType comes
        // back, but settings keep their loaded-over zeros.
        phone.set("pictureCount", 4);
        phone.set("settings", new int[]{1, 2, 3, 4});
        phone.set("transitionType", 3);
        phone.call("saveState");
        phone.set("pictureCount", 3);
        phone.set("settings", new int[3]);
        phone.set("transitionType", 1);
        assertTrue((Boolean)phone.call("loadState"));
        assertEquals(3, phone.getInt("transitionType"));
        assertArrayEquals(new int[3], settings());

        phone.set("settings", new int[]{7, 8, 9});
        phone.call("saveState");
        phone.set("settings", new int[3]);
        phone.call("loadState");
        assertArrayEquals(new int[]{7, 8, 9}, settings());
    }
}
