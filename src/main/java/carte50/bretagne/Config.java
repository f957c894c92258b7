/*
 * Keeps the application's settings as key=value lines in a UTF-8 text file. init loads the file
 * through charger, fills each missing key with a default taken from appli or a fixed folder path,
 * and writes the whole table back through enregistrer only when something was added. Loading and
 * saving log into the static err text instead of throwing, so a missing or unreadable file yields
 * an empty table that init then fills with defaults.
 */
package carte50.bretagne;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Config {

	public static String err = null;

	/**
	 * Read by init only for missing keys, so it must be set before init runs on a file lacking any
	 * of them.
	 */
	public static Carte50BretagneActivity appli = null;

	public static Hashtable<String, String> init(String ficConfig) {
		
		err = null;

		Hashtable<String, String> res = charger(ficConfig);
		// Set to 1 by any added default; the file is rewritten only then.
		int modif = 0;

		if (res.get("repBase") == null) {
			res.put("repBase", "/sdcard/CarteBretagne");
			modif = 1;
		}
		
		if (res.get("ficCarto200") == null) {
			res.put("ficCarto200", appli.carto200);
			modif = 1;
		}

		if (res.get("ficCarto50") == null) {
			res.put("ficCarto50", appli.carto50);
			modif = 1;
		}

		if (res.get("zoom") == null) {
			res.put("zoom", "" + appli.zoomDefaut);
			modif = 1;
		}
		
		if (res.get("tailleAffichage") == null) {
			res.put("tailleAffichage", "" + appli.tailleAffichageDefaut);
			modif = 1;
		}
		
		if (res.get("urlCarto") == null) {
			res.put("urlCarto", appli.urlBretagne);
			modif = 1;
		}

		if (modif == 1) {
			enregistrer(res, ficConfig);
		}

		return res;
	}

	public static Hashtable<String, String> charger(String fic) {

		Hashtable<String, String> res = new Hashtable<String, String>();

		File f = new File(fic);
		if (f.exists()) {
			try {
				// Every loaded entry is also echoed into err, each followed by a blank line.
				messageErreur("Chargement de la configuration");
				messageErreur("");
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
				while (true) {
					String s = br.readLine();
					if (s == null)
						break;
					int pos;
					pos = s.indexOf("=");
					// Splits at the first '=': "cle=a=b" gives key "cle" and value "a=b". Lines
					// with no '=' or starting with '=' are skipped, and a repeated key keeps its
					// last value.
					if (pos > 0) {
						res.put(s.substring(0, pos), s.substring(pos + 1));
						messageErreur(s.substring(0, pos) + " = " + s.substring(pos + 1));
						messageErreur("");
					}
				}

				br.close();
			} catch (Exception e) {
				messageErreur("Config.charger: erreur chargement fichier " + e.getMessage());
			}
		} else {
			messageErreur("Config.charger: fichier interne de configuration non détecté : " + fic);
		}

		return res;
	}

	
	public static void enregistrer(Hashtable<String, String> ht, String fic) {

		BufferedWriter bw = null;

		try {

			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fic), "utf-8"));

			// Hashtable enumeration order is unspecified, so lines may be written in a different
			// order than they were read.
			Enumeration<String> lkeys = ht.keys();

			while (lkeys.hasMoreElements()) {
				String key = lkeys.nextElement();
				String val = ht.get(key);
				bw.write(key + "=" + val + "\n");
			}

			bw.close();

			messageErreur("Configuration enregistrée dans le fichier " + fic);
		} catch (Exception e) {
			// The message gives only the path; the exception text is not kept.
			messageErreur("Config.enregistrer: enregistrement impossible : " + fic);
			try { if (bw != null) bw.close(); } catch (Exception ex) {}
		}
	}

	public static void messageErreur(String s) {
		if (Config.err == null)
			Config.err = "";
		Config.err += s + "\n";
	}
}
