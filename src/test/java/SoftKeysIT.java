import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SoftKeysIT
{
    /**
     * MicroEmulator lets the JAR's manifest win over a JAD, so the UI mode gets a copy of the JAR
     */
    private static String jarWith(String name, String softKey1) throws Exception
    {
        File jar = new File(System.getProperty("midlet.jar"));
        JarInputStream in = new JarInputStream(new FileInputStream(jar));
        Manifest manifest = in.getManifest();
        manifest.getMainAttributes().putValue("SOFTKEY1", softKey1);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(jar.getParentFile(), name)), manifest);
        byte[] buffer = new byte[4096];

        for (JarEntry entry; (entry = in.getNextJarEntry()) != null; )
        {
            out.putNextEntry(new JarEntry(entry.getName()));

            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }

        in.close();
        out.close();
        return name;
    }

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
        Phone phone = new Phone(jarWith("ui.jar", "UI"));
        phone.waitFor("the welcome prompt", () -> phone.showing(5, 1), 30000);
        assertEquals(1, phone.getInt("uiMode"));

        command(phone, 10);
        phone.waitFor("the main menu", () -> phone.showing(7, 0), 15000);
        command(phone, 11);
        phone.waitFor("the exit question", () -> phone.getInt("menuStyle") == 3, 5000);
        command(phone, 11);
        phone.waitFor("the main menu again", () -> phone.showing(7, 0) && phone.getInt("menuStyle") == 0, 5000);
    }
}
