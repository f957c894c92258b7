/*
 * Runs the 1/200 000 download against a local test server twice: first with nothing to serve, then
 * with one 1000-byte part. telecharger confirms the download, waits for telechargementEnCours to
 * drop, and checks the error dialog, the dated log line and that no map file was assembled or
 * loaded.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import serveurcartes.ServeurCartes;

/** Le téléchargement de la cartographie quand le serveur n'a pas le fichier, puis quand la partie n'a pas la bonne taille. */
@RunWith(RobolectricTestRunner.class)
public class TelechargementErreurTest {

	static void telecharger(Carte50BretagneActivity a) {
		// Whole-hour time zone, so the log date matches the pattern ending in "h".
		Hote.minuteZero();
		Hote.menu(a, R.id.telechargerCarto200);
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		Hote.attendre(() -> !a.telechargementEnCours);
		assertEquals("Une erreur s'est produite, veuillez relancer le téléchargement de la cartographie", Hote.message());
		assertTrue(Telecharger.err, Telecharger.err.matches("(?s).*Echec du téléchargement le \\d+-\\d+-\\d{4} à \\d+ h \n.*"));
		assertFalse(new File(Hote.repBase(), "cartes/bretagne_otm12.zmap").exists());
		assertEquals(0, a.cb.cartes200.lcartes.size());
	}

	@Test
	public void serveurEnErreur() throws Exception {
		File rep = Files.createTempDirectory("serveur").toFile();
		// Port 0 lets the system pick a free port, read back for the config URL.
		HttpServer serveur = ServeurCartes.lancer(0, rep);
		Carte50BretagneActivity a = Hote.demarrer("urlCarto=http://127.0.0.1:" + serveur.getAddress().getPort());

		telecharger(a);
		assertTrue(Telecharger.err.contains("Erreur téléchargement, arrêt en cours de téléchargement"));

		// The part now exists; the download still fails, yet the 1000-byte part is kept in the
		// maps directory.
		FileOutputStream fos = new FileOutputStream(new File(rep, "bretagne_otm12_1.zmap0"));
		fos.write(new byte[1000]);
		fos.close();
		telecharger(a);
		assertEquals(1000, new File(Hote.repBase(), "cartes/bretagne_otm12_1.zmap0").length());
		serveur.stop(0);
	}
}
