/*
 * Checks menu actions and lifecycle behaviour of the running activity: each test starts it through
 * Hote with a fresh config.txt, triggers a menu item or key, then reads the resulting dialog,
 * toast, config file or log.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Répertoire par défaut, 1/50 000 refusé, aide, version, messages d'erreurs, retour et rotation. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	@Test
	public void repertoireParDefaut() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		// The dialog is prefilled with the current base directory.
		Hote.menu(a, R.id.repDefaut);
		assertEquals(Hote.repBase().getPath(), Hote.texte(R.id.repBase));
		File autre = new File(Hote.repBase().getParentFile(), "Autre");
		((EditText) Hote.dialogue().findViewById(R.id.repBase)).setText(autre.getPath());
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);
		// A new base directory is only saved; it is not used until the next launch.
		assertEquals("Le répertoire des données GPS \"" + autre + "\" sera pris en compte au prochain démarrage de l'application", Hote.message());
		assertEquals(autre.getPath(), Config.charger(Hote.ficConfig()).get("repBase"));

		// Relaunching with the saved config.txt creates gpx under the new directory.
		Hote.lancer();
		assertTrue(new File(autre, "gpx").isDirectory());
	}

	@Test
	public void telecharger50000Refuse() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.menu(a, R.id.telechargerCarto50);
		assertTrue(Hote.message().startsWith("Cette application ne permet pas de charger la cartographie au 1/50 000"));
	}

	@Test
	public void aideEtVersion() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.menu(a, R.id.aide);
		Spanned aide = (Spanned) ((TextView) Hote.dialogue().findViewById(R.id.help_page_intro)).getText();
		assertTrue(aide.toString().startsWith("Note\nFonctionne uniquement si la position GPS"));
		// Adding one skips the newline, so debut is the heading's first character.
		int debut = aide.toString().indexOf("\nZoom+ et Zoom-\n") + 1;
		// The heading is blue from its first character to its end and carries one style span.
		ForegroundColorSpan[] bleu = aide.getSpans(debut, debut + 1, ForegroundColorSpan.class);
		assertEquals(Color.BLUE, bleu[0].getForegroundColor());
		assertEquals(debut + "Zoom+ et Zoom-".length(), aide.getSpanEnd(bleu[0]));
		assertEquals(1, aide.getSpans(debut, debut + 1, StyleSpan.class).length);

		Hote.menu(a, R.id.version);
		assertTrue(Hote.message().startsWith("Chemins de Bretagne V3.1.5 mai 2017 1/200 000\n\n© J. Dupont"));
	}

	@Test
	public void messagesDErreurs() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.menu(a, R.id.messagesErreurs);
		assertTrue(Hote.texte(R.id.debug).contains("Fin Init"));
		// Opening the log a second time is expected not to show the start messages again.
		Hote.menu(a, R.id.messagesErreurs);
		assertFalse(Hote.texte(R.id.debug).contains("Fin Init"));
	}

	@Test
	public void messagesDansExecTxt() throws Exception {
		Hote.repBase().mkdirs();
		File exec = new File(Hote.repBase(), "exec.txt");
		// The old line must not stay at the top of exec.txt, since the launch's log is expected to
		// start with "Démarrage le ".
		Files.write(exec.toPath(), "ancien\n".getBytes());
		Hote.demarrer();
		String trace = new String(Files.readAllBytes(exec.toPath()), "utf-8");
		assertTrue(trace.startsWith("Démarrage le "));
		assertTrue(trace.contains("Fin Init"));
	}

	@Test
	public void retourEtRotation() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		a.onBackPressed();
		// The first press warns; a second press within 3 seconds shows no new toast.
		assertEquals("Pour sortir, appuyer une seconde fois sur le bouton retour avant 3 secondes", ShadowToast.getTextOfLatestToast());
		a.onBackPressed();
		assertEquals(1, ShadowToast.shownToastCount());
		// Advancing the looper's clock by 3 seconds closes the window, so the next press warns
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		a.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());

		Bitmap avant = a.cb.bPositionne;
		RuntimeEnvironment.setQualifiers("+land");
		Hote.controleur.configurationChange();
		// The same instance survives the change, so the activity handles it itself instead of
		// being recreated.
		assertSame(a, Hote.controleur.get());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
		Hote.attendre(() -> true);
		// The displayed bitmap is rebuilt at the new landscape view size, and the change is
		// logged.
		assertNotSame(avant, a.cb.bPositionne);
		assertTrue(a.jpgView2.getWidth() > a.jpgView2.getHeight());
		assertEquals(a.jpgView2.getWidth(), a.cb.bPositionne.getWidth());
		assertEquals(a.jpgView2.getHeight(), a.cb.bPositionne.getHeight());
		assertTrue(a.err.contains("modif orientation"));
	}
}
