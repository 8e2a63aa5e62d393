/*
 * Presses Actualizar on the home screen of an Argentina start. A good update stores the data id,
 * key, team names, match record and user id, and they survive a restart. With every mirror down, a
 * record the key does not cover, or a bad trailer counter, the app shows an error and the stored
 * id stays 00000000. A cancel stores nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateTest
{
    @Test
    public void updateStoresTheDataAndShowsIt() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.pressAndWait(c, "Actualizar");

        // readStoredId(true) gives the id of the last stored data, which the home screen later
        // shows under its last update line.
        assertEquals("00000001", ContentLoader.readStoredId(true));
        assertTrue(Util.verifyKey());
        assertEquals("Argentina", c.teams[1]);
        byte[] match = new byte[Util.slots[2].capacity];
        assertEquals(0, Util.readRecord(Util.slots[2].recordId, match, 0, Util.slots[2].size));
        // The record is read from the start of slot 2, and the 7 bytes after its first byte must
        // be 012-103.
        assertEquals("012-103", new String(match, 1, 7));
        assertTrue(c.ready);
        String home = Phone.shown(c);
        assertTrue(home, home.contains("Cód. usuario: 10000001\n"));
        assertTrue(home, home.contains("Última actualización:\n00000001\n"));

        Phone.press(c, "Salir");
        AppController again = Phone.restart();
        // A new controller after Salir must get the user id and registered flag back without
        // another update.
        assertEquals("10000001", again.userId);
        assertTrue(again.registered);
    }

    @Test
    public void aMirrorThatFailsIsLeftForTheNextUntilNoneIsLeft() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.set("down", "mirror1.example mirror2.example mirror3.example");
        Phone.pressAndWait(c, "Actualizar");
        assertEquals("Error de descarga\nError de HTTP: 503", Phone.shown(c));
        Phone.dismiss(c);

        // With only the first host down the update succeeds, so a failing mirror ends the download
        // only when no other mirror is left.
        Phone.set("down", "mirror1.example");
        Phone.pressAndWait(c, "Actualizar");
        assertEquals("00000001", ContentLoader.readStoredId(true));
    }

    @Test
    public void dataTheKeyDoesNotCoverEndsInTheIntegrityError() throws Exception
    {
        AppController c = Phone.startInArgentina();
        // The update fails integrity with error -11000 after this local record is written to slot
        // 6, clears registered and keeps the stored id at 00000000.
        Util.writeRecord(Util.slots[6].recordId, "old news".getBytes(), 0, 8, Util.slots[6].size);
        Phone.pressAndWait(c, "Actualizar");
        assertEquals("Se produjo un error al procesar la información [-11000] "
                + "Error al procesar la información. No se verificó la integridad de datos."
                + "\nDebe actualizar la información nuevamente para recuperar los datos", Phone.shown(c));
        assertFalse(c.registered);
        assertEquals("00000000", ContentLoader.readStoredId(true));
    }

    @Test
    public void aBrokenTrailerEndsInItsError() throws Exception
    {
        AppController c = Phone.startInArgentina();
        // A counter with a non-digit character makes the trailer unreadable.
        Phone.set("counter", "0000000x");
        Phone.pressAndWait(c, "Actualizar");
        assertEquals("Error de descarga\nError al analizar el Footer!", Phone.shown(c));
        assertEquals("00000000", ContentLoader.readStoredId(true));
    }

    @Test
    public void aCancelReturnsHomeWithNothingStored() throws Exception
    {
        AppController c = Phone.startInArgentina();
        Phone.press(c, "Actualizar");
        assertEquals(5, c.screen);
        Phone.press(c, "Cancelar");
        assertEquals(0, c.screen);
        // Finishing the cancelled update afterwards must not move the screen away from 0 or store
        // anything.
        Phone.finished(c);
        assertEquals(0, c.screen);
        assertEquals("00000000", ContentLoader.readStoredId(true));
        assertEquals(null, c.userId);
        assertFalse(c.ready);
    }
}
