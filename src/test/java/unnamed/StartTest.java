/*
 * Drives the app through the Phone helper from a fresh start: the first run must show the country
 * list, keep the chosen country and show an empty home screen, and a later restart must go
 * straight home with the country kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    @Test
    public void firstStartAsksCountryThenShowsHome() throws Exception
    {
        AppController c = Phone.start();
        Phone.waitFor(() -> Phone.current(c) instanceof List);
        List countries = (List) Phone.current(c);
        assertEquals("Seleccione su país", countries.getTitle());
        // The list holds 25 entries, and Argentina is the second one, at index 1.
        assertEquals(25, countries.size());
        assertEquals("Argentina", countries.getString(1));

        Phone.chooseArgentina(c);
        assertEquals("7", Util.countryCode);
        String home = Phone.shown(c);
        assertTrue(home, home.contains("Versión: 1.03\n"));
        assertTrue(home, home.contains("Cód. usuario: \n"));
        assertTrue(home, home.contains("No hay datos."));
        assertEquals("Ini Actualiz. Auto.", Phone.label(c, "auto"));
    }

    @Test
    public void countryIsKeptAndSalirEndsTheMidlet() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.press(c, "Salir");
        // Salir must leave a different MIDlet current and set Util.recordStore to null.
        assertNotSame(c.midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(Util.recordStore);

        AppController again = Phone.restart();
        Phone.waitFor(() -> Phone.current(again) == again);
        // The wait alone passes as soon as the home screen appears, so the pause checks that no
        // country list replaces it afterwards.
        Thread.sleep(200);
        assertSame(again, Phone.current(again));
        assertEquals("7", Util.countryCode);
    }
}
