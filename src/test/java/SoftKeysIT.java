/*
 * Builds a JAR whose SOFTKEY1 property is UI, so the canvas carries LCDUI commands. It drives the
 * welcome prompt, main menu and exit question by firing those commands at the canvas's listener.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SoftKeysIT
{
    /**
     * Finds the canvas's command of the given priority through MicroEmulator's Displayable
     * internals and checks that it is an OK command. It fires the command at the listener, and the
     * sleep lets the MIDlet act on it.
     */
    private static void command(Phone phone, int priority) throws Exception
    {
        Displayable canvas = (Displayable)phone.get("canvas");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);

        for (Object command : (Vector<?>)commands.invoke(canvas))
        {
            if (((Command)command).getPriority() == priority)
            {
                assertEquals(Command.OK, ((Command)command).getCommandType());
                ((CommandListener)listener.invoke(canvas)).commandAction((Command)command, canvas);
                Thread.sleep(300);
                return;
            }
        }

        throw new AssertionError("no command of priority " + priority);
    }

    @Test
    public void uiModeAddsSelectAndBackCommands() throws Exception
    {
        Phone phone = new Phone(Phone.variant("ui.jar", "SOFTKEY1", "UI"));
        phone.waitFor("the welcome prompt", () -> phone.showing(5, 1), 30000);
        assertEquals(1, phone.getInt("uiMode"));

        // Priority 10 acts as select and 11 as back: back from the main menu opens the exit
        // question, and back again closes it.
        command(phone, 10);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 15000);
        command(phone, 11);
        phone.waitFor("the exit question", () -> phone.getInt("menuStyle") == 3, 5000);
        command(phone, 11);
        phone.waitFor("the main menu again", () -> phone.showing(7, 0) && phone.getInt("menuStyle") == 0, 5000);
    }
}
