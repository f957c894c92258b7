/*
 * Plain JUnit checks of file and number rules: config.txt parsing and round trip, the
 * tmp_trace.txt line format, fixed-width number output and which map covers a position.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Les règles de config.txt, de tmp_trace.txt, des nombres affichés et du choix de la carte. */
public class ReglesTest {

	@Test
	public void fichierDeConfiguration() throws Exception {
		File f = File.createTempFile("config", ".txt");
		// Lines without '=' or with an empty key are dropped, a repeated key keeps its last value,
		// and only the first '=' splits, so the URL keeps its query.
		Hote.ecrire(f, "repBase=/a\nsans egal\n=vide\nurlCarto=http://h/p?a=b\nrepBase=/b\n");
		Hashtable<String, String> ht = Config.charger(f.getPath());
		assertEquals(2, ht.size());
		assertEquals("/b", ht.get("repBase"));
		assertEquals("http://h/p?a=b", ht.get("urlCarto"));

		ht.put("zoom", "3");
		Config.enregistrer(ht, f.getPath());
		assertEquals(ht, Config.charger(f.getPath()));

		f.delete();
		Config.err = null;
		// A missing file gives an empty table and a "non détecté" message rather than an
		// exception.
		assertEquals(0, Config.charger(f.getPath()).size());
		assertTrue(Config.err.contains("non détecté"));
	}

	@Test
	public void ligneDeTmpTrace() throws Exception {
		File f = File.createTempFile("tmp_trace", ".txt");
		f.delete();
		// The first write to a new file adds the name line, so two points give three lines.
		PositionGps.enregistrer(f.getPath(), new PositionGps(-3.123456789, 48.5, 1234));
		PositionGps.enregistrer(f.getPath(), new PositionGps(-3, 48, 0));
		List<String> lignes = Files.readAllLines(f.toPath());
		assertEquals(3, lignes.size());
		assertTrue(lignes.get(0).startsWith("<name>"));
		// -3.123456789 prints as -3.123456: the seventh decimal is cut, not rounded, and ele is
		// written as 0.
		assertEquals("<trkpt lon=\"-3.123456\" lat=\"48.500000\" time=\"1234\"><ele>0</ele></trkpt>", lignes.get(1));
		assertEquals("<trkpt lon=\"-3.000000\" lat=\"48.000000\" time=\"0\"><ele>0</ele></trkpt>", lignes.get(2));
	}

	@Test
	public void nombresAffiches() {
		// The middle argument is the integer width: 48.3 pads to 048, -2.3 to -02 after the sign,
		// and 123.4 keeps only its last two digits, 23.
		assertEquals("048.300000", LibDoubleToString.convertir(48.3, 3, 6));
		assertEquals("-02.300000", LibDoubleToString.convertir(-2.3, 3, 6));
		assertEquals("23.4", LibDoubleToString.convertir(123.4, 2, 1));
		// 2.2299 is cut to 2.22; with no widths the output has six decimals.
		assertEquals("2.22", LibDoubleToString.convertir(2.2299, 2));
		assertEquals("5.000000", LibDoubleToString.convertir(5));
	}

	static Carte carte(double minLon, double minLat, double maxLon, double maxLat) {
		Carte c = new Carte();
		c.minLon = minLon;
		c.minLat = minLat;
		c.maxLon = maxLon;
		c.maxLat = maxLat;
		return c;
	}

	@Test
	public void choixDeLaCarte() {
		CarteBitmap cb = new CarteBitmap();
		ArrayList<Carte> lc = new ArrayList<Carte>();
		lc.add(carte(-4, 49, -3, 48));
		lc.add(carte(-3, 49, -2, 48));
		lc.add(carte(-3.5, 48.8, -2.5, 48.2));
		// Where maps 0 and 2 both cover -3.1, 48.5, map 2 is expected; its centre -3.0, 48.5 is
		// nearer than map 0's -3.5, 48.5. A position outside every map, or null, gives -1.
		assertEquals(0, cb.chercherCarte(lc, new PositionGps(-3.9, 48.5)));
		assertEquals(2, cb.chercherCarte(lc, new PositionGps(-3.1, 48.5)));
		assertEquals(1, cb.chercherCarte(lc, new PositionGps(-2.1, 48.9)));
		assertEquals(-1, cb.chercherCarte(lc, new PositionGps(-1.5, 48.5)));
		assertEquals(-1, cb.chercherCarte(lc, null));
		assertEquals(0, Carte.lister("/absent/cartes").size());
	}
}
