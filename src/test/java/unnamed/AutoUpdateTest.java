/*
 * Drives auto-update and plain updates on an emulated phone whose downloads come from files the
 * tests edit through Phone.set and Phone.write. The tests check four things: starting polling is
 * refused while the served settings mark no match live; a goal appearing between two polls is
 * reported with the new score; the server's message text is shown; and taking a version offer for
 * this device opens its link and leaves a restarted phone with a zero counter and unregistered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AutoUpdateTest
{
    @Test
    public void autoUpdateIsRefusedWhileNoMatchIsLive() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.pressAndWait(c, "Ini Actualiz. Auto.");
        assertEquals("En este momento no se puede iniciar la actualización automática", Phone.shown(c));
        assertFalse(Phone.loader(c).running);
        Phone.dismiss(c);
        assertEquals("Ini Actualiz. Auto.", Phone.label(c, "auto"));
    }

    @Test
    public void aGoalScoredBetweenTwoPollsIsToldToTheUser() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.set("live", "1");
        // Only the second match's line changes between the two polls, so exactly one goal for one
        // team is expected.
        Phone.write("slot2.txt", "1 012-103\n2 030-004\n");
        Phone.pressAndWait(c, "Ini Actualiz. Auto.");
        assertTrue(Phone.loader(c).running);
        assertEquals("Fin Actualiz. Auto.", Phone.label(c, "auto"));

        Phone.write("slot2.txt", "1 012-103\n2 030-104\n");
        ContentLoader loader = Phone.loader(c);
        // The test bumps pollCount and starts the next load itself instead of waiting out the
        // polling interval.
        loader.pollCount++;
        loader.start(false, true);
        Phone.finished(c);
        assertEquals("Uruguay Gol\nBrasil 0 - 1 Uruguay", Phone.shown(c));
        Phone.dismiss(c);

        // press, not pressAndWait, because stopping is checked at once through loader.running and
        // the command's label.
        Phone.press(c, "Fin Actualiz. Auto.");
        assertFalse(loader.running);
        assertEquals("Ini Actualiz. Auto.", Phone.label(c, "auto"));
    }

    @Test
    public void theServersMessageIsShown() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.set("type", "9");
        Phone.set("message", "Hoy juega Argentina");
        Phone.pressAndWait(c, "Actualizar");
        assertEquals("Hoy juega Argentina", Phone.shown(c));
    }

    @Test
    public void aVersionOfferForThisDeviceIsOpenedAndModeThreeClearsTheStore() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.pressAndWait(c, "Actualizar");
        // Phone.shown is the assertion's message, so a failure prints what the phone displays
        // instead of the expected counter.
        assertEquals(Phone.shown(c), "00000001", ContentLoader.readStoredId(true));

        Phone.set("offer", "3 mirror1.example/v104.jad Nokia Micro");
        Phone.press(c, "Actualizar");
        // The MIDlet instance changes once the offer is taken, and the link then turns up among
        // the texts the emulator was told.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != c.midlet);
        Phone.waitFor(() -> Phone.told.toString().contains("http://mirror1.example/v104.jad"));

        AppController again = Phone.restart();
        Phone.waitFor(() -> Phone.current(again) instanceof List);
        assertEquals("00000000", ContentLoader.readStoredId(true));
        assertFalse(again.registered);
    }
}
