/*
 * Drives the guide-route menu under Robolectric: the first opening lists the groups, a group leads
 * to its steps, and choosing a step loads its trace and notes and centres the map on it. The next
 * opening starts from that group's steps. The second test loads the GPX trace and the notes of
 * every step from the assets and checks that they agree with the step list.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Topoguides : un groupe puis une étape. */
@RunWith(RobolectricTestRunner.class)
public class TopoguideTest {

	@Test
	public void choisirUneEtape() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.menu(a, R.id.chargerChemin);
		assertEquals(15, Hote.liste().getAdapter().getCount());
		Hote.choisir(0);
		assertEquals("2. De Carantec à Morlaix", Hote.liste().getAdapter().getItem(1));
		Hote.choisir(1);

		assertEquals("2. De Carantec à Morlaix sélectionné", Hote.message());
		assertEquals("2. De Carantec à Morlaix", a.ltracesTopo.get(0).nom);
		assertEquals("1. Bretagne nord. De Saint-Pol-de-Léon à Morlaix", a.lNoteGroupe.get(0).nom_principal);
		// The centre of the positioned bounds, the mean of min and max, must fall within 0.05° of
		// the step.
		assertEquals(-3.913, (a.cb.bPositionneMinLon + a.cb.bPositionneMaxLon) / 2, 0.05);
		assertEquals(48.668, (a.cb.bPositionneMinLat + a.cb.bPositionneMaxLat) / 2, 0.05);

		// la fois suivante, les étapes du groupe ; Retour ramène aux groupes
		Hote.menu(a, R.id.chargerChemin);
		// The menu reopens on the chosen group, which has two steps; the negative button goes back
		// to the fifteen groups.
		assertEquals(2, Hote.liste().getAdapter().getCount());
		Hote.bouton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(15, Hote.liste().getAdapter().getCount());
	}

	@Test
	public void chaqueEtapeASaTraceEtSesNotes() throws Exception {
		Hote.demarrer();
		int n = 0;
		for (LChemin groupe : A_chemins.lgchemins) {
			for (Chemin ch : groupe.lchemins) {
				ArrayList<TraceGpx> lt = Chemin.chargerGpx(ch.code + ".gpx");
				ArrayList<NoteGroupe> ln = Chemin.chargerNotesAssets(ch.code + ".txt");
				// The step code is the assertion message, so a failure names the step.
				assertEquals(ch.code, 1, lt.size());
				assertEquals(ch.code, ch.nom, lt.get(0).nom);
				PositionGps depart = lt.get(0).lpos.get(0);
				assertTrue(ch.code, depart.lon > -5.2 && depart.lon < -1.0 && depart.lat > 47.2 && depart.lat < 48.9);
				assertEquals(ch.code, groupe.nom, ln.get(0).nom_principal);
				// The second note, index 1, shares the longitude of the trace's first point to
				// within 0.001°.
				assertEquals(ch.code, depart.lon, ln.get(0).lnotes.get(1).lon, 0.001);
				n++;
			}
		}
		assertEquals(67, n);
	}
}
