/*
 * Checks the rules of the zmap file that the download relies on, using files built by
 * FabriqueZmap. CarteGroupe.verifierFichierZmap must reject a truncated file or a damaged end
 * code. CarteGroupe.init must decode the header, put each tile in the list for its zoom code and
 * report a missing file.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import serveurcartes.FabriqueZmap;

/** Les règles du fichier zmap sur lesquelles repose le téléchargement. */
public class ZmapTest {

	/**
	 * Copies one tile into a folder per zoom code; its name gives tile i the bounds -3.i, 48.5,
	 * -3, 48.25, so minLon tells the tiles apart.
	 */
	static File fabriquer(String... codes) throws Exception {
		File tuiles = Files.createTempDirectory("tuiles").toFile();
		File tuile = new File("stubs/tuiles/5").listFiles()[0];
		for (int i = 0; i < codes.length; i++) {
			new File(tuiles, codes[i]).mkdir();
			Files.copy(tuile.toPath(), new File(tuiles, codes[i] + "/t" + i + "__-3." + i + "_48.5_-3_48.25.jpg").toPath());
		}
		File rep = Files.createTempDirectory("zmap").toFile();
		FabriqueZmap.fabriquer(tuiles, rep, "essai");
		return new File(rep, "essai.zmap");
	}

	@Test
	public void fichierCourtOuCodeDeFinFaux() throws Exception {
		File f = File.createTempFile("court", ".zmap");
		// The first line declares 50 000 000 bytes but the file holds only a few, so it is
		// incomplete.
		Hote.ecrire(f, "50000000\n12\n");
		assertFalse(CarteGroupe.verifierFichierZmap(f.getPath()));
		assertTrue(CarteGroupe.err.contains("est incomplet"));

		File zmap = fabriquer("5");
		assertTrue(CarteGroupe.verifierFichierZmap(zmap.getPath()));
		RandomAccessFile raf = new RandomAccessFile(zmap, "rw");
		raf.seek(zmap.length() - 3);
		// Overwrites one of the last ten bytes, which hold the end code.
		raf.write('x');
		raf.close();
		// Cleared so that the next check cannot pass on the earlier message.
		CarteGroupe.err = null;
		assertFalse(CarteGroupe.verifierFichierZmap(zmap.getPath()));
		assertTrue(CarteGroupe.err.contains("contient des données incorrectes"));
	}

	@Test
	public void cleEtCodesDeZoom() throws Exception {
		File zmap = fabriquer("2", "3", "4", "5", "13");
		CarteBitmap cb = new CarteBitmap();
		CarteGroupe.init(cb, zmap.getPath());
		// err also carries the count when reading succeeds: five tiles.
		assertTrue(CarteGroupe.err.contains("nb cartes = 5"));
		assertEquals(1, cb.cartes1600.lcartes.size());
		assertEquals(1, cb.cartes400.lcartes.size());
		assertEquals(1, cb.cartes200.lcartes.size());
		assertEquals(1, cb.cartes1.lcartes.size());
		assertEquals(0, cb.cartes800.lcartes.size());
		Carte c = cb.cartes200.lcartes.get(0);
		// Code 5 is the fourth folder, i = 3, so its tile's minLon is -3.3.
		assertEquals(-3.3, c.minLon, 1e-9);
		assertEquals(48.5, c.minLat, 1e-9);
		assertEquals(-3, c.maxLon, 1e-9);
		assertEquals(48.25, c.maxLat, 1e-9);

		// une seconde lecture repart du début de la clé
		CarteGroupe.init(cb, zmap.getPath());
		// init adds to the lists, so index 1 holds the second reading of the same tile; equal pos
		// and len show that both readings decode alike.
		assertEquals(c.pos, cb.cartes200.lcartes.get(1).pos);
		assertEquals(c.len, cb.cartes200.lcartes.get(1).len);
		// len is the tile's JPEG size in bytes.
		assertEquals(new File("stubs/tuiles/5").listFiles()[0].length(), c.len);

		CarteGroupe.init(cb, "/nulle/part.zmap");
		assertTrue(CarteGroupe.err.contains("est introuvable"));
	}
}
