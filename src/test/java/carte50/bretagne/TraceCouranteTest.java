/*
 * Follows the current trace from GPS fixes to the tmp_trace.txt file, the drawn map and the infos,
 * erase and save menus, under Robolectric. demarrerAvecTrace writes three points into that file
 * before the activity starts, so the activity begins with them loaded. suiviGps feeds fixes one by
 * one and finally checks that destroying the activity leaves no location listener registered.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** La trace courante, du GPS aux menus. */
@RunWith(RobolectricTestRunner.class)
public class TraceCouranteTest {

	static File tmpTrace() {
		return new File(Hote.repBase(), "tmp_trace.txt");
	}

	/** Trois points espacés de 0.01° de latitude (1.11 km), il y a 60, 30 et 10 mn. */
	static Carte50BretagneActivity demarrerAvecTrace() throws Exception {
		Hote.repBase().mkdirs();
		long maintenant = new Date().getTime();
		long[] avant = {3600000, 1800000, 600000};
		for (int i = 0; i < 3; i++) {
			// Latitudes 48.20, 48.21 and 48.22, all at longitude -3.1.
			PositionGps.enregistrer(tmpTrace().getPath(), new PositionGps(-3.1, 48.2 + 0.01 * i, maintenant - avant[i]));
		}
		return Hote.demarrer();
	}

	@Test
	public void suiviGps() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		// At 48° of latitude, 0.001° of longitude is about 74 m and 0.0001° about 7 m, the gap
		// between the last two fixes.
		double[] lon = {-3.0, -3.001, -3.01, -3.0101};
		for (int i = 0; i < lon.length; i++) {
			if (i > 0) {
				// Successive fixes are spaced 2.1 s apart, so the loop takes about 6.3 s.
				Thread.sleep(2100);
			}
			Hote.fixGps(lon[i], 48.0);
		}
		// le premier point ne fait que partir le chrono, le deuxième amorce la trace, le dernier est à 7 m
		assertEquals(2, a.lposGps.size());
		// The fix at -3.0101 is not stored, so the second point is exactly -3.01.
		assertEquals(-3.01, a.lposGps.get(1).lon, 0);
		List<String> lignes = Files.readAllLines(tmpTrace().toPath());
		assertEquals(2, lignes.size());
		// Coordinates are written with six decimals.
		assertTrue(lignes.get(1).startsWith("<trkpt lon=\"-3.010000\" lat=\"48.000000\" time=\""));
		assertEquals(-3.0101, (a.cb.bPositionneMinLon + a.cb.bPositionneMaxLon) / 2, 0.05);
		assertEquals(48.0, (a.cb.bPositionneMinLat + a.cb.bPositionneMaxLat) / 2, 0.05);
		// Pixel of the last fix: y takes the fraction (minLat − lat)/(minLat − maxLat) of the
		// height, so it is 0 at minLat and the full height at maxLat.
		int x = (int) ((-3.0101 - a.cb.bPositionneMinLon) / (a.cb.bPositionneMaxLon - a.cb.bPositionneMinLon) * a.cb.bPositionne.getWidth());
		int y = (int) ((a.cb.bPositionneMinLat - 48.0) / (a.cb.bPositionneMinLat - a.cb.bPositionneMaxLat) * a.cb.bPositionne.getHeight());
		assertEquals(Color.BLUE, a.cb.bPositionne.getPixel(x - 7, y + 7));

		// Fetched before the activity is destroyed so that its shadow can still be inspected
		// afterwards.
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Hote.controleur.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void infos() throws Exception {
		Carte50BretagneActivity a = demarrerAvecTrace();
		Hote.menu(a, R.id.infos);
		// Each step is 0.01° of latitude, 1.11 km, so 2.22 km in all; the hour runs from the first
		// point, 60 min ago, to now, giving 2.22 km/h; the last 1.11 km took 20 min, from 30 to 10
		// min ago, hence 3.33 km/h.
		assertEquals("Nombre de km effectués: 2.22\nen 1h 0 mn (2.22 km/h)\n\n"
				+ "Vitesse sur le dernier kilomètre: 3.33 km/h\n\n"
				+ "Carte courante au 1/6 400 000\nDéplacements indiqués par un point bleu tous les 20km\n\n", Hote.message());
	}

	@Test
	public void effacerTraceCourante() throws Exception {
		Carte50BretagneActivity a = demarrerAvecTrace();
		Hote.menu(a, R.id.effacerTraceCourante);
		assertEquals("Voulez-vous effacer la trace courante ?", Hote.message());
		Hote.bouton(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling keeps all three points.
		assertEquals(3, a.lposGps.size());
		Hote.menu(a, R.id.effacerTraceCourante);
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, a.lposGps.size());
		// Confirming also deletes the file on disk.
		assertFalse(tmpTrace().exists());
	}

	@Test
	public void enregistrerTraceCourante() throws Exception {
		Carte50BretagneActivity a = demarrerAvecTrace();
		Hote.menu(a, R.id.enregistrerTraceCourante);
		String nom = Hote.texte(R.id.nom);
		// Default name: four digits, then four two-digit groups, joined by underscores.
		assertTrue(nom, nom.matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d"));
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		File gpx = new File(Hote.repBase(), "gpx/" + nom + ".gpx");
		assertEquals("Trace " + nom + ".gpx enregistrée dans le répertoire " + Hote.repBase() + "/gpx", Hote.message());
		ArrayList<TraceGpx> lt = TraceGpx.chargerFichierGpx(gpx.getPath());
		assertEquals(nom, lt.get(0).nom);
		assertEquals(3, lt.get(0).lpos.size());
		// Third point: 48.2 + 2 × 0.01.
		assertEquals(48.22, lt.get(0).lpos.get(2).lat, 1e-9);

		Hote.menu(a, R.id.enregistrerTraceCourante);
		((EditText) Hote.dialogue().findViewById(R.id.nom)).setText("  ");
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		// A blank name falls back to tmp.gpx.
		assertTrue(new File(Hote.repBase(), "gpx/tmp.gpx").isFile());

		Hote.menu(a, R.id.enregistrerTraceCourante);
		((EditText) Hote.dialogue().findViewById(R.id.nom)).setText("sans/dossier");
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		// A name containing a slash is reported as impossible to save.
		assertEquals("Enregistrement de la trace sans/dossier.gpx impossible", Hote.message());
	}
}
