/*
 * Drives the map activity through Robolectric with synthetic touches and menu clicks, then checks
 * the shown position, the display size and the zoom. evenement builds a multi-finger event, pincer
 * chains six of them into one two-finger gesture, and most tests start the activity through Hote,
 * which returns only once "Fin Init" is in the log.
 */
package carte50.bretagne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;

/** Déplacer, pincer, zoomer, recentrer, régler l'affichage. */
@RunWith(RobolectricTestRunner.class)
public class CarteTest {

	/**
	 * xy holds x,y pairs, one per finger; finger i gets pointer id i, and an odd trailing value is
	 * dropped by the integer division.
	 */
	static MotionEvent evenement(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Deux doigts qui s'écartent (ecart > 0) ou se rapprochent. */
	static void pincer(Carte50BretagneActivity a, float ecart) {
		a.jpgView2.dispatchTouchEvent(evenement(MotionEvent.ACTION_DOWN, 100, 200));
		// The pointer index 1 packed into the action says the second finger went down.
		a.jpgView2.dispatchTouchEvent(evenement(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		a.jpgView2.dispatchTouchEvent(evenement(MotionEvent.ACTION_MOVE, 100, 200, 200, 200));
		// The gap between fingers goes from 100 px to 100 + 2 × ecart: 200 px for ecart 50, 40 px
		// for ecart -30.
		a.jpgView2.dispatchTouchEvent(evenement(MotionEvent.ACTION_MOVE, 100 - ecart, 200, 200 + ecart, 200));
		a.jpgView2.dispatchTouchEvent(evenement(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100 - ecart, 200, 200 + ecart, 200));
		a.jpgView2.dispatchTouchEvent(evenement(MotionEvent.ACTION_UP, 100 - ecart, 200));
		// Drains only the main loop and the pending events, with no extra condition.
		Hote.attendre(() -> true);
	}

	@Test
	public void deplacerEtPincer() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.glisser(a, 100, 100, 200, 100);
		// Dragging 100 px to the right moves the longitude 100 × 0.012896 west: -3.13 - 1.2896 =
		// -4.4196, with the latitude unchanged.
		assertEquals(-3.13 - 0.012896 * 100, a.positionGpsDrag.lon, 1e-9);
		assertEquals(48.19, a.positionGpsDrag.lat, 1e-9);
		assertEquals(a.positionGpsDrag.lon, (a.cb.bPositionneMinLon + a.cb.bPositionneMaxLon) / 2, 0.05);
		assertEquals(Color.rgb(249, 235, 181), a.cb.bPositionne.getPixel(5, 5));

		// A 4 px drag is expected to leave the position where it was.
		Hote.glisser(a, 100, 100, 104, 104);
		assertEquals(-3.13 - 0.012896 * 100, a.positionGpsDrag.lon, 1e-9);

		// One spread raises the display size from 1 to 2; after two pinches it is expected back at
		// 1, not lower.
		pincer(a, 50);
		assertEquals(2, a.tailleAffichage);
		pincer(a, -30);
		pincer(a, -30);
		assertEquals(1, a.tailleAffichage);
		// Five spreads from 1 would reach 6, but the expected size is 5, so it stops there.
		for (int i = 0; i < 5; i++) {
			pincer(a, 50);
		}
		assertEquals(5, a.tailleAffichage);
	}

	@Test
	public void zoomerEtPhaseDInitialisation() throws Exception {
		Hote.ecrireConfig();
		ActivityController<Carte50BretagneActivity> c = Robolectric.buildActivity(Carte50BretagneActivity.class).create();
		Carte50BretagneActivity a = c.get();
		// Clicked after create() only, before start and resume, the zoom is refused with a
		// message.
		shadowOf(a).clickMenuItem(R.id.zoomP);
		assertEquals("La phase d'initialisation n'est pas terminée", Hote.message());
		c.start().resume().visible();
		Hote.attendre(() -> a.err.contains("Fin Init"));

		// zoomM from the start gives 1, and zoomP then gives 3, not 2.
		Hote.menu(a, R.id.zoomM);
		assertEquals(1, a.zoom);
		Hote.menu(a, R.id.zoomP);
		assertEquals(3, a.zoom);
		// At zoom 3 the current map's west edge lies 3.224 degrees east of the shown bitmap's west
		// edge.
		assertEquals(a.cb.cartes1600.lcartes.get(a.cb.carteCourante).minLon, a.cb.bMinLon + 3.224, 1e-9);
		Hote.menu(a, R.id.zoomM);
		assertEquals(1, a.zoom);
	}

	@Test
	public void activerGps() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.fixGps(-2.9, 48.1);
		Hote.glisser(a, 100, 100, 200, 100);
		// Turning GPS positioning on drops the dragged position and recentres on the simulated
		// fix, within 0.05 degree.
		Hote.menu(a, R.id.activerPositionnementGps);
		assertNull(a.positionGpsDrag);
		assertEquals(-2.9, (a.cb.bPositionneMinLon + a.cb.bPositionneMaxLon) / 2, 0.05);
		assertEquals(48.1, (a.cb.bPositionneMinLat + a.cb.bPositionneMaxLat) / 2, 0.05);
		// une première carte loin de toute tuile
		assertNull(new CarteBitmap().creerCarte(320, 422, 0, new PositionGps(20, 10)));
	}

	@Test
	public void affichageCarte() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer();
		Hote.menu(a, R.id.affichageCarte);
		// The dialog opens with the current setting, the smallest size, checked.
		RadioButton tresPetit = (RadioButton) Hote.dialogue().findViewById(R.id.radioAffichageCarteTresPetit);
		assertEquals(true, tresPetit.isChecked());
		((RadioButton) Hote.dialogue().findViewById(R.id.radioAffichageCarteGrand)).performClick();
		Hote.bouton(AlertDialog.BUTTON_POSITIVE);

		Hashtable<String, String> config = Config.charger(Hote.ficConfig());
		// The chosen large size is saved in config.txt as 4.
		assertEquals("4", config.get("tailleAffichage"));
		assertEquals(4, a.tailleAffichage);
		Hote.glisser(a, 100, 100, 200, 100);
		// At size 4 the same 100 px drag moves a quarter as far: 1.2896 / 4 = 0.3224 degrees.
		assertEquals(-3.13 - 0.012896 * 100 / 4, a.positionGpsDrag.lon, 1e-9);
	}
}
