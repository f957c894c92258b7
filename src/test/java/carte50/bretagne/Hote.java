package carte50.bretagne;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * La part de l'hôte Android, et rien de plus : config.txt écrit avant le lancement, l'activité
 * créée par Robolectric, la boucle principale, le GPS, le toucher et les boutons des dialogues.
 */
public class Hote {

	public static ActivityController<Carte50BretagneActivity> controleur;

	/** Le répertoire de base, sur le stockage externe comme /sdcard/CarteBretagne. */
	public static File repBase() {
		return new File(Environment.getExternalStorageDirectory(), "CarteBretagne");
	}

	/** config.txt à getFilesDir()+"config.txt", le chemin que lit le code. */
	public static String ficConfig() {
		return RuntimeEnvironment.getApplication().getFilesDir() + "config.txt";
	}

	/** Un fuseau horaire où il est maintenant hh:00:01, pour les dates à la minute zéro. */
	public static void minuteZero() {
		TimeZone.setDefault(new SimpleTimeZone((int) (1000 - System.currentTimeMillis() % 3600000), "minuteZero"));
	}

	public static void ecrire(File f, String texte) throws Exception {
		f.getParentFile().mkdirs();
		FileWriter fw = new FileWriter(f);
		fw.write(texte);
		fw.close();
	}

	public static void ecrireConfig(String... lignes) throws Exception {
		ecrire(new File(ficConfig()), "repBase=" + repBase() + "\n" + String.join("\n", lignes) + "\n");
	}

	public static Carte50BretagneActivity demarrer(String... lignesConfig) throws Exception {
		ecrireConfig(lignesConfig);
		return lancer();
	}

	/** Le lancement par l'utilisateur, avec le config.txt qui est là. */
	public static Carte50BretagneActivity lancer() {
		controleur = Robolectric.buildActivity(Carte50BretagneActivity.class).setup();
		Carte50BretagneActivity a = controleur.get();
		attendre(() -> a.err.contains("Fin Init"));
		return a;
	}

	/** Fait tourner la boucle principale jusqu'à la condition, puis jusqu'à ce que HandleEvent soit vide. */
	public static void attendre(BooleanSupplier condition) {
		long fin = System.nanoTime() + 120_000_000_000L;
		while (!condition.getAsBoolean() || !HandleEvent.levents.isEmpty() || HandleEvent.avail) {
			if (System.nanoTime() > fin) {
				throw new AssertionError("délai dépassé");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void menu(Carte50BretagneActivity a, int id) {
		shadowOf(a).clickMenuItem(id);
		attendre(() -> true);
	}

	public static AlertDialog dialogue() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String message() {
		return shadowOf(dialogue()).getMessage().toString();
	}

	/** Appuie sur un bouton du dernier dialogue (AlertDialog.BUTTON_POSITIVE, ...). */
	public static void bouton(int quel) {
		dialogue().getButton(quel).performClick();
		attendre(() -> true);
	}

	public static ListView liste() {
		return (ListView) dialogue().findViewById(R.id.list);
	}

	/** Touche une ligne de la liste du dialogue, puis son bouton positif. */
	public static void choisir(int position) {
		shadowOf(liste()).performItemClick(position);
		bouton(AlertDialog.BUTTON_POSITIVE);
	}

	public static String texte(int id) {
		return ((TextView) dialogue().findViewById(id)).getText().toString();
	}

	public static void fixGps(double lon, double lat) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		attendre(() -> true);
	}

	/** Un glisser d'un doigt sur la vue de la carte. */
	public static void glisser(Carte50BretagneActivity a, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		a.jpgView2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		a.jpgView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		a.jpgView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		a.jpgView2.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
		attendre(() -> true);
	}
}
