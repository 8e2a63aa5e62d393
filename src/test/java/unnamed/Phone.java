/*
 * Runs the MIDlet in MicroEmulator's Headless mode and gives tests ways to drive and read it: a
 * fresh start or a restart, choosing commands by label, dismissing alerts, reading the shown text
 * and waiting for loads to end. The server is started once per JVM and reused. Each start empties
 * its data directory and copies stubs/data in again, so edits made by set and write last for one
 * test only. Private fields of AppController and ContentLoader are read by reflection, and every
 * wait polls through waitFor.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import fennovia.fennovia_2;
import mirror.MirrorServer;

/**
 * The MIDlet in MicroEmulator's Headless, reaching the mirror stand-in on 127.0.0.1 through the
 * proxy settings; the stand-in serves a copy of stubs/data in target/mirror that each test may edit
 */
final class Phone
{
    static File data;
    static MirrorServer mirror;
    /** what the emulator was told, platform requests among them */
    static final List<String> told = new Vector<>();

    /** A new phone with an empty store, showing the country list */
    static AppController start() throws Exception
    {
        if (mirror == null)
        {
            data = new File("target/mirror");
            data.mkdirs();
            mirror = new MirrorServer(0, data);
            System.setProperty("http.proxyHost", "127.0.0.1");
            // The proxy port is read from mirror.port() after construction, since 0 was passed to
            // the constructor.
            System.setProperty("http.proxyPort", String.valueOf(mirror.port()));
            // Registered once, together with the server, so later starts do not add listeners that
            // would record each text twice.
            Message.addListener((level, title, text, e) -> told.add(text));
        }
        // A MIDlet left by the previous test is destroyed and its loader waited out before the
        // data files are replaced under it.
        MIDlet last = MIDletBridge.getCurrentMIDlet();
        if (last instanceof fennovia_2)
        {
            ((fennovia_2) last).destroyApp(true);
            finished(((fennovia_2) last).cHandler);
        }
        for (File file : data.listFiles())
        {
            file.delete();
        }
        for (File file : new File("stubs/data").listFiles())
        {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The memory record store gives each start an empty store, which is why start ends on the
        // country list.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fennovia.fennovia_2"});
        return ((fennovia_2) MIDletBridge.getCurrentMIDlet()).cHandler;
    }

    /** A new phone on which Argentina (7) is chosen */
    static AppController startInArgentina() throws Exception
    {
        return chooseArgentina(start());
    }

    /** Chooses Argentina (7) in the country list the phone shows */
    static AppController chooseArgentina(AppController c) throws Exception
    {
        waitFor(() -> current(c) instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List countries = (javax.microedition.lcdui.List) current(c);
        // Position 1 is countryNames[7], because the list starts at entry 6.
        countries.setSelectedIndex(1, true);
        c.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, countries);
        waitFor(() -> current(c) == c);
        return c;
    }

    /** The same MIDlet started again in the same emulator, on the same store */
    static AppController restart() throws Exception
    {
        // Common keeps its running instance in a private static field; initMIDlet(true) starts the
        // MIDlet again on the same store.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        return ((fennovia_2) MIDletBridge.getCurrentMIDlet()).cHandler;
    }

    static Displayable current(AppController c)
    {
        return Display.getDisplay(c.midlet).getCurrent();
    }

    /** Chooses the screen's command with this label */
    static void press(AppController c, String label) throws Exception
    {
        // Searches AppController's fields instead of the added commands, so it finds the auto
        // command by its current label, and also cancel even when cancel is not added.
        for (Field field : AppController.class.getDeclaredFields())
        {
            field.setAccessible(true);
            if (field.get(c) instanceof Command && ((Command) field.get(c)).getLabel().equals(label))
            {
                c.commandAction((Command) field.get(c), c);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Chooses the command and waits until its load has ended */
    static void pressAndWait(AppController c, String label) throws Exception
    {
        press(c, label);
        finished(c);
    }

    static String label(AppController c, String field) throws Exception
    {
        return ((Command) get(c, field)).getLabel();
    }

    /** The text the phone shows now */
    static String shown(AppController c)
    {
        Displayable d = current(c);
        if (d instanceof Alert)
        {
            return ((Alert) d).getString();
        }
        if (d != c)
        {
            return d.getTitle();
        }
        StringBuilder text = new StringBuilder();
        // Paints the canvas into a Graphics that records each drawString as a line; drawText's
        // shadow pass draws every line twice.
        c.paint(new Graphics()
        {
            public Font getFont()
            {
                return Font.getDefaultFont();
            }

            public void drawString(String s, int x, int y, int anchor)
            {
                text.append(s).append('\n');
            }

            public void setColor(int rgb)
            {
            }

            public void fillRect(int x, int y, int width, int height)
            {
            }

            public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor)
            {
            }
        });
        return text.toString();
    }

    static void dismiss(AppController c)
    {
        // Sends DISMISS_COMMAND as the alert's listener would receive it, so the controller
        // restores its screen.
        c.commandAction(Alert.DISMISS_COMMAND, current(c));
    }

    static ContentLoader loader(AppController c) throws Exception
    {
        return (ContentLoader) get(c, "loader");
    }

    /** Waits until the loader's worker has ended and nothing is loading */
    static void finished(AppController c) throws Exception
    {
        ContentLoader loader = loader(c);
        waitFor(() -> {
            Thread worker = (Thread) get(loader, "worker");
            // Done when the loader's state is 0 and its worker thread is either absent or no
            // longer alive.
            return loader.state == 0 && (worker == null || !worker.isAlive());
        });
    }

    static void set(String key, String value) throws Exception
    {
        Properties settings = new Properties();
        File file = new File(data, "mirror.properties");
        // Reads, changes and rewrites mirror.properties, keeping its other keys.
        try (java.io.InputStream in = Files.newInputStream(file.toPath()))
        {
            settings.load(in);
        }
        settings.setProperty(key, value);
        try (java.io.OutputStream out = Files.newOutputStream(file.toPath()))
        {
            settings.store(out, null);
        }
    }

    static void write(String name, String text) throws Exception
    {
        // ISO-8859-1 writes each character as one byte.
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 50 ms up to 200 times, about ten seconds, then checks once more before
        // failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean())
        {
            throw new AssertionError("timed out");
        }
    }

    static Object get(Object owner, String name)
    {
        try
        {
            // getDeclaredField looks only at the owner's exact class, so inherited fields are not
            // found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
