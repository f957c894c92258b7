/*
 * Runs the 1/200 000 map download end to end under Robolectric. FabriqueZmap builds the zmap parts
 * from the tiles in stubs/tuiles, the whole file is deleted so the local ServeurCartes offers only
 * the parts, and the activity is started pointed at that server. The test checks the menus and the
 * zoom limit before the download, confirms the download and polls until it ends, then checks the
 * rebuilt file, the messages and the wider zoom range. The server kept in the field is stopped
 * after each test.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import serveurcartes.FabriqueZmap;
import serveurcartes.ServeurCartes;

/** La cartographie 1/200 000 téléchargée depuis le serveur de cartes sur 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TelechargementTest {

	/**
	 * Set during the test; arreter stops it after each test.
	 */
	HttpServer serveur;

	@After
	public void arreter() {
		serveur.stop(0);
	}

	/**
	 * Scans every dialog shown so far, not only the last one, so a progress message already
	 * replaced by a later dialog is still found; each shown dialog must be an AlertDialog or the
	 * cast fails.
	 */
	static boolean messageMontre(String debut) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			CharSequence m = org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage();
			if (m != null && m.toString().startsWith(debut)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void telechargerPuisZoomer() throws Exception {
		File parties = Files.createTempDirectory("serveur").toFile();
		FabriqueZmap.fabriquer(new File("stubs/tuiles"), parties, "bretagne_otm12");
		// Only the parts remain to be served, so the app has to fetch them and rebuild the zmap
		// itself.
		new File(parties, "bretagne_otm12.zmap").delete();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		serveur = ServeurCartes.lancer(0, parties);
		Carte50BretagneActivity a = Hote.demarrer("urlCarto=http://127.0.0.1:" + serveur.getAddress().getPort());

		Hote.menu(a, R.id.infoTelechargement);
		assertEquals("Pas de téléchargement en cours", Hote.message());
		Hote.menu(a, R.id.infoCarto);
		assertTrue(Hote.message().startsWith("La cartographie au 1/200 000 n'a pas été téléchargée"));
		Hote.menu(a, R.id.zoomP);
		assertEquals(3, a.zoom);
		Hote.menu(a, R.id.zoomP);
		assertTrue(Hote.message().startsWith("Vous ne pouvez pas zoomer parce que vous n'avez pas téléchargé la cartographie ("));

		Hote.menu(a, R.id.telechargerCarto200);
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		// The download runs in the background, so the test waits until the activity clears its
		// flag.
		Hote.attendre(() -> !a.telechargementEnCours);

		File zmap = new File(Hote.repBase(), "cartes/bretagne_otm12.zmap");
		// 50 000 000 bytes is one whole part: the tiles fit in a single part, which matches the "1
		// fichiers" progress message checked below.
		assertEquals(50000000L, zmap.length());
		assertFalse(new File(Hote.repBase(), "cartes/bretagne_otm12_1.zmap0").exists());
		assertTrue(messageMontre("Téléchargement du fichier n°1 (1 fichiers à télécharger)"));
		assertTrue(Hote.message().startsWith("Le téléchargement est terminé."));
		assertEquals(9, a.cb.cartes400.lcartes.size());
		assertEquals(9, a.cb.cartes200.lcartes.size());

		Hote.menu(a, R.id.infoTelechargement);
		assertTrue(Hote.message().contains("Le fichier de cartographie a été construit"));
		Hote.menu(a, R.id.infoCarto);
		assertTrue(Hote.message().startsWith("La cartographie au 1/200 000 a été téléchargée (" + zmap + ")"));

		// With the map present, zoom in goes from 3 to 5 and then 6; 6 is the top because the 1/50
		// 000 level is refused, and zoom out returns to 5.
		Hote.menu(a, R.id.zoomP);
		assertEquals(5, a.zoom);
		Hote.menu(a, R.id.zoomP);
		assertEquals(6, a.zoom);
		Hote.menu(a, R.id.zoomP);
		assertTrue(Hote.message().startsWith("Cette application ne permet pas d'utiliser la cartographie au 1/50 000"));
		assertEquals(6, a.zoom);
		Hote.menu(a, R.id.zoomM);
		assertEquals(5, a.zoom);
	}
}
