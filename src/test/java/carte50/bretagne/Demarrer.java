package carte50.bretagne;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Le démarrage de l'application, comme l'utilisateur la lance (hors des tests par défaut) :
 * mvn -B test -Dtest=Demarrer -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8080]
 * config.txt pointe la cartographie sur le serveur de stubs/ à 127.0.0.1:port. Affiche le titre et la trace d'exécution, et enregistre la carte dans target/carte.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrer {

	@Test
	public void demarrer() throws Exception {
		Carte50BretagneActivity a = Hote.demarrer("urlCarto=http://127.0.0.1:" + System.getProperty("port", "8080"));
		System.out.println("Titre : " + a.getTitle());
		System.out.println(a.err);
		Bitmap b = ((BitmapDrawable) a.jpgView2.getDrawable()).getBitmap();
		FileOutputStream fos = new FileOutputStream("target/carte.png");
		b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Carte " + b.getWidth() + "x" + b.getHeight() + " enregistrée dans target/carte.png");
	}
}
