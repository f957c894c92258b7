/*
 * Describes one map image by its file path and its longitude/latitude bounding box, and builds
 * lists of such maps by parsing the bounds out of ".jpg" file names, either from packaged assets
 * or from a folder tree on disk. Progress and failures are appended to the static err text rather
 * than thrown, so each listing returns whatever it managed to parse before a problem.
 */
package carte50.bretagne;

import java.io.File;
import java.util.ArrayList;

public class Carte {

	/**
	 * Accumulated log text, null until the first messageErreur call; nothing in this class resets
	 * it.
	 */
	public static String err = null;

	public String fic;

	public double minLon;
	public double minLat;
	public double maxLon;
	public double maxLat;

	/**
	 * Offset and length are filled only by CarteGroupe.init from a zmap index; the name-based
	 * listings leave both at 0.
	 */
	public long pos;

	public long len;
	

	/**
	 * Walks two asset levels, rep/subfolder/file.jpg; a bad name or unparsable number in one
	 * subfolder is logged and skips the rest of that subfolder only.
	 */
	public static ArrayList<Carte> listerAssets(Carte50BretagneActivity moi, String rep) {
		ArrayList<Carte> res = new ArrayList<Carte>();
		
		messageErreur("Carte.lister " + rep);
		
		try {
			String lst[] = moi.getResources().getAssets().list(rep);
			for (int i=0; i < lst.length; i++) {
				try {
					String lst2[] = moi.getResources().getAssets().list(rep + "/" + lst[i]);
					for (int k=0; k < lst2.length; k++) {
						if (lst2[k].endsWith(".jpg")) {
							String fic = rep + "/" + lst[i] + "/" + lst2[k];
							// nom de la forme ...__minLon_minLat_maxLon_maxLat.jpg
							int pos1 = fic.lastIndexOf("__");
							// Example: "…__-4.5_47.2_-3.1_48.6.jpg" gives minLon -4.5, minLat
							// 47.2, maxLon -3.1, maxLat 48.6; minus signs are not underscores, so
							// negative values split correctly.
							int pos2 = fic.indexOf("_", pos1+2);
							int pos3 = fic.indexOf("_", pos2+1);
							int pos4 = fic.indexOf("_", pos3+1);
							// lastIndexOf finds the ".jpg" dot rather than the decimal point
							// inside maxLat.
							int pos5 = fic.lastIndexOf(".");
							Carte c = new Carte();
							c.fic = fic;
							c.minLon = Double.parseDouble(fic.substring(pos1+2, pos2));
							c.minLat = Double.parseDouble(fic.substring(pos2+1, pos3));
							c.maxLon = Double.parseDouble(fic.substring(pos3+1, pos4));
							c.maxLat = Double.parseDouble(fic.substring(pos4+1, pos5));
							
							res.add(c);
						}				
					}
				}
				catch (Exception e) {
					messageErreur("Carte.lister erreur " + e.getMessage());
				}
				
			}
			
			return res;
		} catch (Exception e) {
			messageErreur("Carte.lister erreur " + e.getMessage());
		}
		return res;
	}

	
	/**
	 * Walks three disk levels, rep/folder/subfolder/file.jpg; plain files at the first two levels
	 * are skipped.
	 */
	public static ArrayList<Carte> lister(String rep) {
		
		ArrayList<Carte> res = new ArrayList<Carte>();
		
		messageErreur("Carte.lister " + rep);
		
		File racine = new File(rep);
		String dossiers[] = racine.list();
		// A missing or unreadable folder lists nothing.
		if (dossiers == null) dossiers = new String[0];
		for (int d=0; d < dossiers.length; d++) {
			File f = new File(rep + "/" + dossiers[d]);
			if (f.isDirectory()) {
				String lst[] = f.list();
				if (lst == null) lst = new String[0];
				for (int i=0; i < lst.length; i++) {
					File f2 = new File(rep + "/" + dossiers[d] + "/" + lst[i]);
					if (f2.isDirectory()) {
						try {
							String lst2[] = f2.list();
							// A null result from f2.list() throws here and is logged with that
							// folder's path, just like a bad file name.
							for (int k=0; k < lst2.length; k++) {
								if (lst2[k].endsWith(".jpg")) {
									String fic = dossiers[d] + "/" + lst[i] + "/" + lst2[k];
									int pos1 = fic.indexOf("__");
									int pos2 = fic.indexOf("_", pos1+2);
									int pos3 = fic.indexOf("_", pos2+1);
									int pos4 = fic.indexOf("_", pos3+1);
									// Starting four characters past the last underscore skips the
									// decimal point of maxLat: for "_48.6.jpg" the search begins
									// at "6" and stops at the ".jpg" dot.
									int pos5 = fic.indexOf(".", pos4+4);
									Carte c = new Carte();
									// The bounds were parsed from the path relative to rep, but
									// the stored path is prefixed with rep.
									c.fic = rep + "/" + fic;
									c.minLon = Double.parseDouble(fic.substring(pos1+2, pos2));
									c.minLat = Double.parseDouble(fic.substring(pos2+1, pos3));
									c.maxLon = Double.parseDouble(fic.substring(pos3+1, pos4));
									c.maxLat = Double.parseDouble(fic.substring(pos4+1, pos5));
									
									res.add(c);
								}				
							}
						}
						catch (Exception e) {
							messageErreur("Carte.lister erreur " + f2.getAbsolutePath());
						}
					}
				}
			}
		}
		
		messageErreur("Carte.lister " + rep + ": " + res.size() + " cartes chargées");
		if (res.size() > 0)
			messageErreur("Carte.lister dernière carte : " + res.get(res.size()-1).fic);
		
		return res;
	}
	
	public static void main(String s[]) {
	}
	
	/**
	 * Appends s and a newline, first turning the initial null into an empty string.
	 */
	public static void messageErreur(String s) {
		if (Carte.err == null)
			Carte.err = "";
		Carte.err += s + "\n";
	}
}
