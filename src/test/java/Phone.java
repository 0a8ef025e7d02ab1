import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the packaged MIDlet JAR, or a copy of it, in MicroEmulator's headless mode,
 * as its Headless class does, presses keys on the canvas and reads PictureCanvas by
 * reflection. The record store lives in memory and is shared by the starts of one test JVM.
 */
final class Phone
{
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', SELECT = '5', RESET = '0';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static RecordStoreManager store;

    final EmulatorContext context;
    final Object midlet;
    final Class<?> canvasClass;

    Phone(String descriptor) throws Exception
    {
        Headless headless = new Headless();
        Common common = (Common)read(headless, Headless.class, "emulator");
        context = (EmulatorContext)read(headless, Headless.class, "context");

        File file = new File(new File(System.getProperty("midlet.jar")).getParentFile(), descriptor);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "298",
                file.getPath()));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                false), J2SEDevice.class);

        if (store == null)
        {
            store = common.getRecordStoreManager();
            store.deleteStores();
        }
        else
        {
            common.setRecordStoreManager(store);
        }

        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("PictureCanvas");
    }

    Phone() throws Exception
    {
        this(new File(System.getProperty("midlet.jar")).getName());
    }

    /**
     * writes a copy of the MIDlet JAR beside it with one manifest property set and some entries
     * left out; MicroEmulator lets the manifest win over a JAD, so other properties need a copy
     */
    static String variant(String name, String property, String value, String... dropped) throws Exception
    {
        File jar = new File(System.getProperty("midlet.jar"));
        JarInputStream in = new JarInputStream(new FileInputStream(jar));
        Manifest manifest = in.getManifest();

        if (property != null)
        {
            manifest.getMainAttributes().putValue(property, value);
        }

        JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(jar.getParentFile(), name)), manifest);
        byte[] buffer = new byte[4096];

        for (JarEntry entry; (entry = in.getNextJarEntry()) != null; )
        {
            if (Arrays.asList(dropped).contains(entry.getName()))
            {
                continue;
            }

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

    private static Object read(Object owner, Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    Object get(String name) throws Exception
    {
        return read(null, canvasClass, name);
    }

    int getInt(String name) throws Exception
    {
        return ((Integer)get(name)).intValue();
    }

    void set(String name, Object value) throws Exception
    {
        Field field = canvasClass.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static boolean fits(Class<?>[] types, Object[] args)
    {
        if (types.length != args.length)
        {
            return false;
        }

        for (int i = 0; i < types.length; i++)
        {
            // a primitive parameter takes its wrapper, the class of an element of its array
            Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];

            if (args[i] != null && !type.isInstance(args[i]))
            {
                return false;
            }
        }

        return true;
    }

    Object call(String name, Object... args) throws Exception
    {
        for (Method method : canvasClass.getDeclaredMethods())
        {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args))
            {
                method.setAccessible(true);
                return method.invoke(get("canvas"), args);
            }
        }

        throw new NoSuchMethodException(name);
    }

    void press(int key) throws Exception
    {
        Object canvas = get("canvas");
        canvasClass.getMethod("keyPressed", int.class).invoke(canvas, key);
        Thread.sleep(80);
        canvasClass.getMethod("keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(250);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition, long timeout) throws Exception
    {
        long end = System.currentTimeMillis() + timeout;

        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }

            Thread.sleep(20);
        }
    }

    /**
     * true while the menu (slid in) or pop-up that runState started in the given mode is on screen
     */
    boolean showing(int fromMode, int menuKind) throws Exception
    {
        return getInt("mode") == 2 && getInt("menuKind") == menuKind && getInt("savedMode") == fromMode
                && (menuKind == 1 || getInt("menuX") == getInt("popupX"));
    }

    /**
     * waits through start-up, closes the welcome prompt and waits for the main menu
     */
    Phone toMainMenu() throws Exception
    {
        waitFor("the welcome prompt", () -> showing(5, 1), 30000);
        press(SELECT);
        waitFor("the main menu", () -> showing(7, 0), 15000);
        return this;
    }

    /**
     * moves the main menu's selection to the item with the given id and selects it
     */
    void pick(int id) throws Exception
    {
        while (((short[])get("itemIds"))[getInt("selected")] != id)
        {
            press(DOWN);
        }

        press(SELECT);
    }

    /**
     * a pixel of the screen, read between two paints, which draw straight into it
     */
    int pixel(int x, int y) throws Exception
    {
        J2SEMutableImage screen = (J2SEMutableImage)context.getDisplayComponent().getDisplayImage();

        while (true)
        {
            boolean before = (Boolean)get("painting");
            int color = ((BufferedImage)screen.getImage()).getRGB(x, y) & 0xffffff;

            if (!before && !(Boolean)get("painting"))
            {
                return color;
            }

            Thread.sleep(1);
        }
    }

    String string(String name) throws Exception
    {
        return new String((char[])get(name));
    }

    String text(int id) throws Exception
    {
        return new String((char[])call("text", id));
    }
}
