/*
 * Fills the base directory as a phone might have it before launch, then starts the activity once
 * and checks the saved defaults, the menu, the loaded maps, traces, notes and recorded points, and
 * the pixels of the drawn map.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.Hashtable;

import serveurcartes.FabriqueZmap;

/** Le lancement, avec ce qu'un téléphone a déjà dans son répertoire de base. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

	@Test
	public void lancement() throws Exception {
		File rep = Hote.repBase();
		// The trace runs east to west along latitude 48.19, the start latitude, so it crosses the
		// middle of the map.
		Hote.ecrire(new File(rep, "gpx/rando.gpx"), "<gpx><trk><name>Rando</name><trkseg>"
				+ "<trkpt lat=\"48.19\" lon=\"-3.9\"></trkpt><trkpt lat=\"48.19\" lon=\"-2.3\"></trkpt></trkseg></trk></gpx>");
		Hote.ecrire(new File(rep, "gpx/autre.gpx.txt"), "<trk><name>Autre</name><trkpt lon=\"-3\" lat=\"48\"/><trkpt lon=\"-3.1\" lat=\"48.1\"/></trk>");
		// The x line comes before any h1 group, followed by one group G / E holding one positioned
		// note, so one group is expected.
		Hote.ecrire(new File(rep, "notes/n.txt"), "x\n<name><h1>G</h1></name>\n<name><h2>E</h2></name>\n[-3.1,48.2] [Km 1] Pont\n");
		// Three points 0.01 degree apart going west, at times 0, 1000 and 2000, recorded in
		// tmp_trace.txt and expected back in lposGps.
		for (int i = 0; i < 3; i++) {
			PositionGps.enregistrer(rep + "//tmp_trace.txt", new PositionGps(-3.1 - i * 0.01, 48.2, 1000L * i));
		}
		new File(rep, "cartes").mkdirs();
		// Builds the .zmap from the stub tiles, so the 1/200 000 maps load with no download.
		FabriqueZmap.fabriquer(new File("stubs/tuiles"), new File(rep, "cartes"), "bretagne_otm12");

		// Sets a time zone where it is now hh:00:01, so the start line reports a whole hour.
		Hote.minuteZero();
		Carte50BretagneActivity a = Hote.demarrer();
		assertTrue(a.err, a.err.matches("(?s).*Démarrage le \\d+-\\d+-\\d{4} à \\d+h\n.*"));

		Hashtable<String, String> config = Config.charger(Hote.ficConfig());
		assertEquals("1", config.get("zoom"));
		assertEquals("1", config.get("tailleAffichage"));
		assertEquals(new File(rep, "cartes/bretagne_otm12.zmap").getPath(), config.get("ficCarto200"));
		assertEquals(a.urlBretagne, config.get("urlCarto"));
		assertTrue(new File(rep, "cartes").isDirectory() && new File(rep, "gpx").isDirectory());
		assertEquals("Chemins de Bretagne 1/200 000", a.getTitle().toString());
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(17, menu.size());

		assertEquals(1, a.zoom);
		assertEquals(9, a.cb.cartes6400.lcartes.size());
		assertEquals(9, a.cb.cartes400.lcartes.size());
		assertEquals(9, a.cb.cartes200.lcartes.size());
		assertEquals(-3.13, (a.cb.bPositionneMinLon + a.cb.bPositionneMaxLon) / 2, 0.05);
		assertEquals(48.19, (a.cb.bPositionneMinLat + a.cb.bPositionneMaxLat) / 2, 0.05);
		assertEquals(2, a.ltracesGpx.size());
		assertEquals(1, a.lNoteGroupe.size());
		assertEquals(3, a.lposGps.size());
		assertEquals(2000L, a.lposGps.get(2).time);

		Bitmap b = ((BitmapDrawable) a.jpgView2.getDrawable()).getBitmap();
		assertEquals(a.jpgView2.getWidth(), b.getWidth());
		// Near the bottom-left corner the map shows the background colour.
		assertEquals(Color.rgb(249, 235, 181), b.getPixel(5, b.getHeight() - 15));
		assertEquals(255, Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 3)));
		int violets = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			// The row just below the middle, where the rando trace runs, must hold over 50 purple
			// pixels.
			int p = b.getPixel(x, b.getHeight() / 2 + 2);
			if (Color.red(p) > 150 && Color.blue(p) > 150 && Color.green(p) < 150) {
				violets++;
			}
		}
		assertTrue("trace rando dessinée", violets > 50);
	}
}
