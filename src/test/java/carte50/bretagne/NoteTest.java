/*
 * Walks the note menu through three states: no path chosen, a path chosen without a GPS fix, then
 * a fix near the first stage's start, where the dialog shows the stage title and the notes that
 * follow.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Note : les notes du topoguide autour de la position GPS. */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

	@Test
	public void notesAutourDeLaPosition() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.menu(a, R.id.note);
		assertTrue(Hote.message().startsWith("Veuillez sélectionner un chemin"));

		Hote.menu(a, R.id.chargerChemin);
		// Picks the first entry of the path list, then the first entry of the next dialog.
		Hote.choisir(0);
		Hote.choisir(0);
		Hote.menu(a, R.id.note);
		assertEquals("Affichage impossible, la position GPS n'est pas disponible", Hote.message());

		Hote.fixGps(-3.9452, 48.6797);
		Hote.menu(a, R.id.note);
		String titre = Hote.texte(R.id.notes1);
		assertTrue(titre, titre.startsWith("1. Bretagne nord. De Saint-Pol-de-Léon à Morlaix - 1. De St-Pol-de-Léon à Carantec\n"));
		assertTrue(titre, titre.contains("Départ de Saint-Pol-de-Léon"));
		EditText notes2 = (EditText) Hote.dialogue().findViewById(R.id.notes2);
		String suite = notes2.getText().toString();
		// The next note is expected 26 m away, its first characters in blue.
		assertTrue(suite, suite.startsWith("[Km 3.00 à 26m] Au carrefour, tourner à gauche\n"));
		assertTrue(suite, suite.contains("Arrivée à Carantec"));
		ForegroundColorSpan[] bleu = ((Spanned) notes2.getText()).getSpans(0, 5, ForegroundColorSpan.class);
		assertEquals(Color.BLUE, bleu[0].getForegroundColor());
	}
}
