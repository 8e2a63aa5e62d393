/*
 * Runs the application's one canvas. The constructor opens the store through Util, reads the user
 * id, checks the stored key and loads team names when the check passes, then creates the
 * ContentLoader before adding commands and drawing. commandAction turns commands into loader
 * calls, a history request, exit or a return from a message, and passes any other command type to
 * the loader. The screen field (0 home, 5 loading, 6 message) is state shared with the loader,
 * which calls back into refresh and showMessage. paint gives the canvas to the loader while
 * loading; otherwise it draws the banner and the status lines.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import fennovia.fennovia_2;

/**
 * The application's screen: the home screen, the loading screen and the messages
 */
public final class AppController extends Canvas implements CommandListener, ResultCallback
{
    public fennovia_2 midlet;
    /** 0 home, 5 loading, 6 a message */
    public int screen = 0;
    /**
     * The screen a dismissed message returns to.
     */
    public int previousScreen = 0;
    public boolean connected = true;
    /** true once the stored banner is loaded */
    public boolean ready = false;
    public boolean userIdFetched;
    public String userId;
    /** true once the stored data passed its key check */
    public boolean registered;
    /** the mode set back after loading */
    public byte idleMode = 0;
    /** team names by team id - 1, loaded by Util.loadTeams */
    public String[] teams;
    private ContentLoader loader;
    private Display display;
    private Image banner;
    private String lastUpdate;
    /**
     * The screen drawn by the last paint, so the loading screen is cleared only on its first
     * frame; -1 makes the first paint count as new.
     */
    private int painted = -1;
    private List countries;
    private Command update;
    /**
     * Built and replaced by refresh, whose label follows loader.running; null until the first
     * refresh.
     */
    private Command auto;
    private Command history;
    private Command exit;
    private Command cancel;
    /**
     * Whether cancel is currently added, so refresh adds or removes it only when the loading
     * screen is entered or left.
     */
    private boolean cancelShown;

    public AppController(fennovia_2 midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        // Util.open must come first, because readUserId, verifyKey and loadTeams use the slots and
        // recordStore that it sets.
        Util.open(this);
        userId = Util.readUserId();
        userIdFetched = userId != null;
        registered = Util.verifyKey();
        // Without a passing key check, teams stays null and team() gives empty names.
        if (registered)
        {
            Util.loadTeams(this, false, null);
        }
        // The loader must exist before refresh at the end of the constructor, which reads
        // loader.running to label the auto command.
        loader = new ContentLoader(this);

        update = new Command(AppStrings.messages[0], Command.SCREEN, 1);
        history = new Command(AppStrings.syncTexts[15], Command.SCREEN, 3);
        exit = new Command(AppStrings.exitLabels[0], Command.EXIT, 4);
        // Cancel is created here but is added only by refresh, while screen is 5.
        cancel = new Command("Cancelar", Command.STOP, 1);
        addCommand(update);
        addCommand(history);
        addCommand(exit);
        setCommandListener(this);
        refresh(true);
    }

    /**
     * Asks for the country while none is stored
     */
    protected void showNotify()
    {
        // This runs every time the canvas is shown, so the list comes back until a country is
        // saved.
        if (Util.countryCode == null)
        {
            if (countries == null)
            {
                countries = new List(AppStrings.messages[6], List.IMPLICIT);
                // The list offers entries 6 to 30 of countryNames, 25 in all, and commandAction
                // adds the 6 back.
                for (int i = 6; i <= 30; i++)
                {
                    countries.append(AppStrings.countryNames[i], null);
                }
                countries.setCommandListener(this);
            }
            display.setCurrent(countries);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if (d == countries)
        {
            // For example, list position 1 gives index 7, which is saved as "07" at offset COUNTRY
            // of slot 0 and kept in memory as "7", the same value Util.open rebuilds with
            // parseNumber.
            int index = countries.getSelectedIndex() + 6;
            Util.saveSlot(Util.COUNTRY, 2, Util.zeroPad(String.valueOf(index), 2).getBytes());
            Util.countryCode = String.valueOf(index);
            display.setCurrent(this);
        }
        else if (c == update)
        {
            loader.start(false, true);
        }
        else if (c == auto)
        {
            // One command toggles polling; refresh(false) then relabels it from loader.running.
            if (loader.running)
            {
                loader.stop(true);
            }
            else
            {
                loader.start(true, true);
            }
            refresh(false);
        }
        else if (c == history)
        {
            // Calendar months count from 0, hence the +1: July gives 6 + 1 = 7. The result comes
            // back to this controller through onResult.
            Calendar today = Calendar.getInstance();
            loader.startLoad(false, true, (short) (today.get(Calendar.MONTH) + 1),
                    (short) today.get(Calendar.DAY_OF_MONTH), this);
        }
        else if (c == exit)
        {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        else if (c == Alert.DISMISS_COMMAND)
        {
            // Only a message screen goes back to the saved screen; any other screen set while the
            // alert was up is kept.
            if (screen == 6)
            {
                screen = previousScreen;
            }
            refresh(false);
            display.setCurrent(this);
        }
        else
        {
            // Every command not matched above, cancel among them, reaches the loader as its
            // command type, so cancel arrives as Command.STOP.
            loader.onSignal((byte) c.getCommandType());
        }
    }

    public void showMessage(String text, boolean error)
    {
        // previousScreen is left alone when a message is already up, so a second message does not
        // record 6 as the screen to go back to.
        if (screen != 6)
        {
            previousScreen = screen;
            screen = 6;
        }
        Alert alert = new Alert(null, text, null, error ? AlertType.ERROR : AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // With its own listener set, the alert no longer returns to the canvas by itself; the
        // DISMISS_COMMAND branch of commandAction restores the screen and shows the canvas.
        alert.setCommandListener(this);
        display.setCurrent(alert, this);
    }

    /**
     * Shows the history of the day, or that there is none
     */
    public void onResult(String payload)
    {
        // An empty payload shows the fixed no-matches text instead of an empty alert.
        showMessage(payload.length() > 0 ? payload : AppStrings.matchMessages[11], false);
    }

    /**
     * Tells the user which team of a match scored and the match's new score
     *
     * @param flags 1: the first team's goals changed, 2: the second team's
     */
    public void showScoreChange(int matchIndex, short flags)
    {
        byte[] match = new byte[Util.slots[2].capacity];
        // Match records follow each other from slot 2's first record, so match index 1 is that
        // first record itself.
        Util.readRecord(Util.slots[2].recordId + matchIndex - 1, match, 0, Util.slots[2].size);
        // Team ids are two ASCII digits at offsets 1 and 6, so "07" maps to teams[6]; a non-digit
        // makes parseNumber return -1, which team() turns into an empty name.
        String first = team(Util.parseNumber(match, 1, 2));
        String second = team(Util.parseNumber(match, 6, 2));
        StringBuffer text = new StringBuffer();
        if ((flags & 1) != 0)
        {
            text.append(first).append(AppStrings.statsLabels[41]).append('\n');
        }
        if ((flags & 2) != 0)
        {
            text.append(second).append(AppStrings.statsLabels[41]).append('\n');
        }
        // Each side's goals are shown as the single byte at offset 3 or 5, giving a line such as
        // "Brasil 0 - 1 Uruguay".
        text.append(first).append(' ').append((char) match[3]).append(" - ")
                .append((char) match[5]).append(' ').append(second);
        // Reloading first means the home screen behind the alert shows the newly stored counter.
        refresh(true);
        showMessage(text.toString(), false);
    }

    private String team(int id)
    {
        // An id outside 1..teams.length, a -1 from unreadable digits or a missing name all give an
        // empty string instead of an exception.
        return teams != null && id > 0 && id <= teams.length && teams[id - 1] != null ? teams[id - 1] : "";
    }

    /**
     * The loader asks this when it returns here after an update: the screen shows what was
     * stored, and the loader refreshes it once more when no user id is known
     */
    public boolean hasUserId()
    {
        refresh(true);
        return userId != null;
    }

    /**
     * Called by the loader's threads too, so one at a time; the commands change only when they must
     *
     * @param reload true to read the stored counter and banner again
     */
    public synchronized void refresh(boolean reload)
    {
        if (reload)
        {
            String counter = ContentLoader.readStoredId(true);
            // The all-zero counter, which Util.reportStatus also writes, is shown as a fixed
            // message instead of digits.
            lastUpdate = "00000000".equals(counter) ? AppStrings.messages[12] : counter;
            // The banner is read once it succeeds. An empty record (null) or bytes that are not an
            // image throw here, ready stays false, and the next reload tries again.
            if (!ready)
            {
                try
                {
                    byte[] image = Util.recordStore.getRecord(Util.slots[10].recordId);
                    banner = Image.createImage(image, 0, image.length);
                    ready = true;
                }
                catch (Exception e)
                {
                }
            }
        }
        String label = loader.running ? AppStrings.messages[3] : AppStrings.messages[2];
        // MIDP commands have no label setter, so a new Command replaces the old one; comparing
        // labels avoids doing this on every refresh.
        if (auto == null || !auto.getLabel().equals(label))
        {
            if (auto != null)
            {
                removeCommand(auto);
            }
            auto = new Command(label, Command.SCREEN, 2);
            addCommand(auto);
        }
        if (cancelShown != (screen == 5))
        {
            cancelShown = screen == 5;
            if (cancelShown)
            {
                addCommand(cancel);
            }
            else
            {
                removeCommand(cancel);
            }
        }
        redraw();
    }

    public void redraw()
    {
        repaint();
    }

    protected void paint(Graphics g)
    {
        // While loading, the canvas is cleared only on the first frame after another screen, and
        // the loader draws over its own earlier frames.
        if (screen == 5)
        {
            if (painted != 5)
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            painted = 5;
            loader.paint(g);
            return;
        }
        painted = screen;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Text lines stack below the banner, one font height apart; for example, a 40-pixel banner
        // starts the text at y = 2 + 40 + 2 = 44.
        int y = 2;
        if (ready)
        {
            g.drawImage(banner, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += banner.getHeight() + 2;
        }
        int line = g.getFont().getHeight();
        Util.drawText(g, AppStrings.messages[9] + midlet.VERSION, 2, y, 0x000000, 0xC0C0C0, 0);
        Util.drawText(g, AppStrings.messages[10] + (userId != null ? userId : ""), 2, y + line, 0x000000, 0xC0C0C0, 0);
        if (registered)
        {
            Util.drawText(g, AppStrings.messages[11], 2, y + 2 * line, 0x000000, 0xC0C0C0, 0);
            Util.drawText(g, lastUpdate, 2, y + 3 * line, 0x000000, 0xC0C0C0, 0);
        }
        else
        {
            Util.drawText(g, AppStrings.messages[4], 2, y + 2 * line, 0x000000, 0xC0C0C0, 0);
        }
    }

    /**
     * Stops polling and any download, and closes the store; a second call does no harm
     */
    public void shutdown()
    {
        loader.abort();
        Util.close();
    }
}
