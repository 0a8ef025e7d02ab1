/*
 * Builds a JAR without i0.png and i1.png and checks that only picture 2 is counted and that the
 * slideshow starts on it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissingPicturesIT
{
    @Test
    public void skipsMissingPictureNumbersAndPlaysTheRest() throws Exception
    {
        Phone phone = new Phone(Phone.variant("gaps.jar", null, null, "i0.png", "i1.png")).toMainMenu();
        assertEquals(1, phone.getInt("pictureCount"));
        assertEquals(2, ((int[])phone.get("pictureIds"))[0]);

        phone.pick(0);
        phone.waitFor("the slideshow of picture 2", () -> phone.getInt("mode") == 11, 10000);
        assertEquals(2, phone.getInt("currentItem"));
    }
}
