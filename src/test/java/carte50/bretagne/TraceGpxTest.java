/*
 * Plain JUnit tests of the distance in km between two positions and of TraceGpx.chargerFichierGpx
 * on each kind of input it gets: GPX text as the app writes it, a current-trace file written by
 * PositionGps.enregistrer, GPX from other tools, a missing file and truncated text. lire feeds
 * text to the stream overload as UTF-8 bytes.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/** Les fichiers que l'application donne à TraceGpx, et la distance entre deux positions. */
public class TraceGpxTest {

	static ArrayList<TraceGpx> lire(String texte) throws Exception {
		return TraceGpx.chargerFichierGpx(new ByteArrayInputStream(texte.getBytes("utf-8")));
	}

	@Test
	public void distanceEnKm() {
		// Rennes - Brest : environ 210 km à vol d'oiseau
		assertEquals(210.5, LibCalculerDistance.entre2pos(new PositionGps(-1.6778, 48.1173), new PositionGps(-4.4861, 48.3904)), 1.5);
		assertEquals(0.0, LibCalculerDistance.entre2pos(new PositionGps(-3, 48), new PositionGps(-3, 48)), 1e-9);
		// 0.001° de latitude : 111 m
		assertEquals(0.111, LibCalculerDistance.entre2pos(new PositionGps(-3, 48), new PositionGps(-3, 48.001)), 0.001);
	}

	@Test
	public void gpxEnregistreParLApplication() throws Exception {
		// The app's own layout: lon before lat, and an ele element inside each trkpt.
		ArrayList<TraceGpx> lt = lire("<?xml version=\"1.0\"?>\n<gpx>\n<trk>\n<name>2026_12_17_10_05</name>\n<trkseg>\n"
				+ "<trkpt lon=\"-3.13\" lat=\"48.19\" ><ele>0</ele></trkpt>\n<trkpt lon=\"-3.12\" lat=\"48.2\" ><ele>0</ele></trkpt>\n"
				+ "</trkseg>\n</trk>\n</gpx>\n");
		assertEquals(1, lt.size());
		assertEquals("2026_12_17_10_05", lt.get(0).nom);
		assertEquals(2, lt.get(0).lpos.size());
		// Delta 0, so the values must be parsed exactly as written.
		assertEquals(-3.12, lt.get(0).lpos.get(1).lon, 0);
		assertEquals(48.2, lt.get(0).lpos.get(1).lat, 0);
	}

	@Test
	public void traceCouranteAvecSesTemps() throws Exception {
		File f = File.createTempFile("tmp_trace", ".txt");
		// Deleted so that the path is free and enregistrer creates the file from scratch.
		f.delete();
		PositionGps.enregistrer(f.getPath(), new PositionGps(-3.123456789, 48.5, 1000));
		PositionGps.enregistrer(f.getPath(), new PositionGps(-3.2, 48.6, 5000));
		// The path overload also reads the current-trace format.
		ArrayList<TraceGpx> lt = TraceGpx.chargerFichierGpx(f.getPath());
		assertEquals(1, lt.size());
		assertTrue(lt.get(0).nom.length() > 0);
		// -3.123456789 comes back as -3.123456: the six written decimals are truncated, not
		// rounded.
		assertEquals(-3.123456, lt.get(0).lpos.get(0).lon, 0);
		assertEquals(5000, lt.get(0).lpos.get(1).time);
	}

	@Test
	public void gpxDAutresOutils() throws Exception {
		// Other tools put lat before lon, use single quotes, separate attributes with tabs and
		// newlines, and nest name and time inside trkpt.
		ArrayList<TraceGpx> lt = lire("<gpx><metadata><name>Sortie</name></metadata>"
				+ "<trk><name>variante - par le bois</name><trkseg><trkpt lat='48.1' lon='-3.1'><name>p</name><time>2020</time></trkpt></trkseg></trk>"
				+ "<trk><trkseg><trkpt\tlat=\"48.3\"\nlon=\"-3.3\"/><trkpt lat=\"x\" lon=\"-3\"/></trkseg></trk></gpx>");
		assertEquals(2, lt.size());
		assertEquals("variante - par le bois", lt.get(0).nom);
		assertEquals(-3.1, lt.get(0).lpos.get(0).lon, 0);
		assertEquals(48.1, lt.get(0).lpos.get(0).lat, 0);
		// A trk without its own name takes the metadata name.
		assertEquals("Sortie", lt.get(1).nom);
		// The point with lat='x' is dropped and leaves TraceGpx.err set.
		assertEquals(1, lt.get(1).lpos.size());
		assertEquals(-3.3, lt.get(1).lpos.get(0).lon, 0);
		assertNotNull(TraceGpx.err);
	}

	@Test
	public void fichierAbsentOuVide() throws Exception {
		// A missing file yields an empty list, with the path in TraceGpx.err.
		assertEquals(0, TraceGpx.chargerFichierGpx("/nulle/part.gpx").size());
		assertTrue(TraceGpx.err.contains("/nulle/part.gpx"));
		// Text cut off inside the first trkpt still gives one trace, with one point and an empty
		// name.
		ArrayList<TraceGpx> lt = lire("<gpx><trk><trkseg><trkpt lat=\"48\" lon=\"-3\">");
		assertEquals("", lt.get(0).nom);
		assertEquals(1, lt.get(0).lpos.size());
	}
}
