package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Record store, settings and drawing helpers shared by the screen and the loader
 */
public final class Util
{
    /** Records of each slot, in slot order: configuration, teams, matches, stadiums,
     * referees, history, news, three unnamed slots and the banner */
    private static final short[] COUNTS = {1, 32, 64, 12, 32, 18, 10, 1, 1, 1, 1};
    private static final int[] SIZES = {228, 64, 64, 64, 64, 1024, 1024, 64, 64, 64, 8192};
    private static final String STORE = "datos";
    /** Offsets in the record of slot 0: counter and key at 0, flags, country, results at 100 */
    private static final int FLAGS = 30;
    public static final int COUNTRY = 50;

    public static RecordStore recordStore;
    public static Session[] slots;
    /** The chosen country, its index in AppStrings.countryNames */
    public static String countryCode;
    public static int currentMode;
    /** Settings; [4] is the polling interval in minutes */
    public static int[] settings = {0, 0, 0, 0, 5};
    private static Canvas canvas;

    /**
     * Opens the store for the given screen, fills a new one and reads the country
     */
    public static void open(Canvas screen)
    {
        canvas = screen;
        slots = new Session[COUNTS.length];
        short id = 1;
        for (int i = 0; i < COUNTS.length; i++)
        {
            slots[i] = new Session(id, SIZES[i], SIZES[i], i < 7 ? AppStrings.syncTexts[10 + i] : null);
            id += COUNTS[i];
        }
        try
        {
            recordStore = RecordStore.openRecordStore(STORE, true);
        }
        catch (Exception e)
        {
            return;
        }
        prepareRecords(false, false, false);
        int country = parseNumber(readConfig(), COUNTRY, 2);
        countryCode = country > 0 ? String.valueOf(country) : null;
    }

    /**
     * Closes the store; a second call does nothing
     */
    public static void close()
    {
        try
        {
            if (recordStore != null)
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        recordStore = null;
    }

    /**
     * Adds the records of every slot, in slot order, to a new store, so that their ids are fixed.
     * The options of the callers' form select nothing: the store has one layout.
     *
     * @return 0 or a negative status
     */
    public static int prepareRecords(boolean reset, boolean keep, boolean verbose)
    {
        try
        {
            if (recordStore.getNumRecords() == 0)
            {
                for (int i = 0; i < COUNTS.length; i++)
                {
                    for (int n = 0; n < COUNTS[i]; n++)
                    {
                        recordStore.addRecord(null, 0, 0);
                    }
                }
            }
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Deletes the stored data and starts again with an empty store
     */
    public static void clearState()
    {
        close();
        try
        {
            RecordStore.deleteRecordStore(STORE);
            recordStore = RecordStore.openRecordStore(STORE, true);
            prepareRecords(false, false, false);
        }
        catch (Exception e)
        {
        }
    }

    public static int writeRecord(int id, byte[] data, int offset, int length, int size)
    {
        if (length > size)
        {
            return -2;
        }
        try
        {
            recordStore.setRecord(id, data, offset, length);
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static int readRecord(int id, byte[] buffer, int offset, int size)
    {
        try
        {
            if (recordStore.getRecordSize(id) > size)
            {
                return -2;
            }
            recordStore.getRecord(id, buffer, offset);
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Writes bytes into the record of slot 0 at the given offset
     */
    public static int saveSlot(int offset, int length, byte[] data)
    {
        byte[] record = readConfig();
        System.arraycopy(data, 0, record, offset, length);
        return writeRecord(slots[0].recordId, record, 0, record.length, slots[0].size);
    }

    private static byte[] readConfig()
    {
        byte[] record = new byte[slots[0].capacity];
        readRecord(slots[0].recordId, record, 0, slots[0].size);
        return record;
    }

    public static void writeFlag(short index, boolean value)
    {
        saveSlot(FLAGS + index, 1, new byte[] {(byte) (value ? '1' : '0')});
    }

    /**
     * The user id stored after all slot records, or null while flag 3 is not set
     */
    public static String readUserId()
    {
        try
        {
            if (readConfig()[FLAGS + 3] == '1')
            {
                Session last = slots[slots.length - 1];
                return new String(recordStore.getRecord(last.recordId + COUNTS[COUNTS.length - 1]));
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * The stored key must be the sum of the unsigned bytes of the table records (slots 1 to 6),
     * zero-padded to 19 digits
     */
    public static boolean verifyKey()
    {
        long sum = 0;
        try
        {
            for (int id = slots[1].recordId; id < slots[7].recordId; id++)
            {
                byte[] record = recordStore.getRecord(id);
                for (int i = 0; record != null && i < record.length; i++)
                {
                    sum += record[i] & 0xFF;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return zeroPad(String.valueOf(sum), 19).equals(ContentLoader.readStoredId(false));
    }

    /**
     * Loads the team names of slot 1 into the controller
     */
    public static void loadTeams(AppController controller, boolean showProgress, ContentLoader loader)
    {
        String[] names = new String[COUNTS[1]];
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                byte[] record = recordStore.getRecord(slots[1].recordId + i);
                if (record != null && record.length > 1)
                {
                    names[i] = new String(record, 1, record.length - 1).trim();
                }
            }
            catch (Exception e)
            {
            }
            if (showProgress)
            {
                loader.setProgress((i + 1) * 100 / names.length);
            }
        }
        controller.teams = names;
    }

    /**
     * Records a status: 2, a processing error, makes the next update download all
     */
    public static void reportStatus(int status)
    {
        if (status == 2)
        {
            saveSlot(0, 8, "00000000".getBytes());
        }
    }

    /**
     * A new polling session starts outside the loading mode
     */
    public static void resetSession()
    {
        currentMode = 0;
    }

    /**
     * Sets the current mode (12 while loading); the option selects nothing here
     */
    public static void setMode(byte mode, byte option)
    {
        currentMode = mode;
    }

    /**
     * @return the value of the ASCII digits, or -1 if one is not a digit
     */
    public static int parseNumber(byte[] data, int pos, int len)
    {
        int value = 0;
        for (int i = pos; i < pos + len; i++)
        {
            int digit = digitValue(data[i]);
            if (digit == 99)
            {
                return -1;
            }
            value = value * 10 + digit;
        }
        return value;
    }

    /**
     * @return the value of an ASCII digit, or 99 if it is not one
     */
    public static int digitValue(byte b)
    {
        return b >= '0' && b <= '9' ? b - '0' : 99;
    }

    public static String padLeft(String s, int n, char c)
    {
        StringBuffer buffer = new StringBuffer(s);
        while (buffer.length() < n)
        {
            buffer.insert(0, c);
        }
        return buffer.toString();
    }

    public static String zeroPad(String s, int n)
    {
        return padLeft(s, n, '0');
    }

    public static String deviceId()
    {
        return System.getProperty("microedition.platform");
    }

    /**
     * @return the image at the offset of the image pack AppStrings.splashImagePath
     */
    public static Image loadImage(long offset)
    {
        InputStream in = AppStrings.class.getResourceAsStream(AppStrings.splashImagePath);
        try
        {
            in.skip(offset);
            return Image.createImage(in);
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public static int screenWidth()
    {
        return canvas.getWidth();
    }

    public static int screenHeight()
    {
        return canvas.getHeight();
    }

    /**
     * Draws text with a shadow one pixel below and right, breaking it at '\n' and at the
     * screen's edge
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int shadow, int anchor)
    {
        Font font = g.getFont();
        int width = screenWidth() - x;
        int start = 0;
        while (start < text.length())
        {
            int end = start;
            int next = text.indexOf('\n', start);
            if (next < 0)
            {
                next = text.length();
            }
            while (end < next)
            {
                int space = text.indexOf(' ', end + 1);
                if (space < 0 || space > next)
                {
                    space = next;
                }
                if (end > start && font.substringWidth(text, start, space - start) > width)
                {
                    break;
                }
                end = space;
            }
            String line = text.substring(start, end);
            g.setColor(shadow);
            g.drawString(line, x + 1, y + 1, anchor);
            g.setColor(color);
            g.drawString(line, x, y, anchor);
            y += font.getHeight();
            start = end + 1;
        }
    }
}
