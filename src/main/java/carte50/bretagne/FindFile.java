/*
 * Searches external storage, then /storage/extSdCard when it exists, recursively for files named
 * fic, collecting their full paths in the static trouve list.
 */
package carte50.bretagne;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class FindFile {

	public static String err = "";
	public static ArrayList<String> trouve = null;

	public static ArrayList<String> find(String fic) {

		// trouve and err are replaced on each call, so a previous search's results are lost.
		trouve = new ArrayList<String>();

		err = "Recherche " + fic + "\n";

		File root = Environment.getExternalStorageDirectory().getAbsoluteFile();

		scan(root, fic);
		
		File rpt = new File("/storage/extSdCard");
		if (rpt.exists()) {
			scan(rpt, fic);
		}

		return trouve;
	}

	public static void scan(File path, String fic) {
		
		String s = null;
		
	
		try {

			// A null listing throws here; the error is appended to err with the last path seen and
			// this folder is abandoned, while the caller's loop goes on.
			for (File f : path.listFiles()) {

				if (f != null) {
					
					s = f.getAbsolutePath();
					
					if (f.isFile()) {
						// arrêt du parcours de ce répertoire au premier fichier trouvé
						if (s.endsWith("/" + fic)) {
							trouve.add(f.getAbsolutePath());
							return;
						}
							
					} else if (f.isDirectory()) {
						scan(f, fic);
					}
				}
			}

		} catch (Exception e) {
			err += "Erreur FindFile " + s + " " + e.getMessage() + "\n";
		}
	}
}
