/*
 * Checks the history command against a file named for today's date: its text is shown as a
 * message, an empty file gives the no-previous-matches text, and a missing file gives the download
 * error with the HTTP status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;

public class HistoryTest
{
    @Test
    public void historyOfTheDayIsShownOrItsDownloadError() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Calendar today = Calendar.getInstance();
        // The month and day are built as commandAction builds them, with the month counted from 1.
        String file = String.format("mcup_hmatch_07-%02d-%02d.hist",
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));

        Phone.write(file, "1978 Argentina 3 - 1 Holanda");
        Phone.pressAndWait(c, "Historia");
        assertEquals("1978 Argentina 3 - 1 Holanda", Phone.shown(c));
        Phone.dismiss(c);

        Phone.write(file, "");
        Phone.pressAndWait(c, "Historia");
        assertEquals("(sin partidos previos)", Phone.shown(c));
        Phone.dismiss(c);

        new File(Phone.data, file).delete();
        Phone.pressAndWait(c, "Historia");
        assertEquals("Error de descarga\nError de HTTP: 404", Phone.shown(c));
    }
}
