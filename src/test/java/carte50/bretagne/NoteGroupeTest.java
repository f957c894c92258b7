/*
 * Plain JUnit tests with no Android host: they parse note lines, load groups from an in-memory
 * text and check which note is chosen near a position and how it is printed.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/** Le décodage des notes, le chargement des topoguides et le choix de la note la plus proche. */
public class NoteGroupeTest {

	@Test
	public void decoder() {
		Note n = Note.decoder("[-3.1,48.2] [Km 2.5] Tourner à gauche");
		assertEquals(-3.1, n.lon, 0);
		assertEquals(48.2, n.lat, 0);
		assertEquals(2.5, n.km, 0);
		assertEquals("Tourner à gauche", n.txt);

		n = Note.decoder("[Km 4] Pont");
		assertNull(n.lon);
		assertEquals(4, n.km, 0);
		assertEquals("Pont", n.txt);

		n = Note.decoder("[-3.1,48.2] Calvaire");
		assertNull(n.km);
		assertEquals("Calvaire", n.txt);

		// A bracket that is not a coordinate pair stays in the text and gives no position.
		n = Note.decoder("[x,48.2] Calvaire");
		assertNull(n.lon);
		assertEquals("[x,48.2] Calvaire", n.txt);
	}

	static ArrayList<NoteGroupe> charger(String texte) throws Exception {
		return NoteGroupe.chargerFichier(new ByteArrayInputStream(texte.getBytes("utf-8")));
	}

	@Test
	public void chargerEtChoisir() throws Exception {
		// The h2 name and the note that come before the first h1 start no group; two groups are
		// expected, the second named Groupe / Étape 2.
		ArrayList<NoteGroupe> lg = charger("<name><h2>ignorée</h2></name>\n[-9,40] avant tout groupe\n"
				+ "<name><h1>Groupe</h1></name>\n<name><h2>Étape 1</h2></name>\n[-3.0,48.0] [Km 0] a\n[-3.1,48.0] [Km 7] b\n"
				+ "<name><h2>Étape 2</h2></name>\n[-3.2,48.0] [Km 0] c\n");
		assertEquals(2, lg.size());
		assertEquals("Groupe", lg.get(1).nom_principal);
		assertEquals("Étape 2", lg.get(1).nom_secondaire);
		assertEquals(3, lg.get(0).lnotes.size());
		assertTrue(NoteGroupe.err.contains("Nombre de groupes de notes chargés : 2"));

		// -3.09, 48.0 lies 0.01 degree from note b, index 2 of the first group; -3.19 falls in the
		// second group at index 1.
		assertSame(lg.get(0), NoteGroupe.chercherNote(lg, new PositionGps(-3.09, 48.0)));
		assertEquals(2, lg.get(0).noteCourante);
		assertSame(lg.get(1), NoteGroupe.chercherNote(lg, new PositionGps(-3.19, 48.0)));
		assertEquals(1, lg.get(1).noteCourante);
		// A group whose lines carry no position gives no note.
		assertNull(NoteGroupe.chercherNote(charger("x\n<name><h1>G</h1></name>\n<name><h2>E</h2></name>\nsans position\n"),
				new PositionGps(-3, 48)));
	}

	@Test
	public void texteDUneNote() {
		PositionGps ici = new PositionGps(-3.0, 48.0);
		assertEquals("[Km 7.50 à 2.2km] Prendre le pont\n",
				NoteGroupe.produireTexteNote(Note.decoder("[-3.03,48.0] [Km 7.5] Prendre le <b>pont</b>"), ici));
		// 0.001 degree of latitude is 6371 × 0.001 × π/180 ≈ 111.2 m, shown as 111m.
		assertEquals("[à 111m] Croix\n", NoteGroupe.produireTexteNote(Note.decoder("[-3.0,48.001] Croix"), ici));
		// A note with empty text produces nothing.
		assertEquals("", NoteGroupe.produireTexteNote(Note.decoder("[-3.0,48.001] "), ici));
	}
}
