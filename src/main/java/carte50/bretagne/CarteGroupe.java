/*
 * Loads the map index of one zmap container file into the zoom-level groups of a CarteBitmap. init
 * first checks the file with verifierFichierZmap, then reads a count and seven lines per map, each
 * number offset by the next value from nouveauCodage, and routes each map by its zoom value. The
 * key position and increment are static and shared, so decoding only works when the lines are read
 * in exact file order right after init resets them. Messages go into the static err text.
 */
package carte50.bretagne;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;

public class CarteGroupe {

	static String err = null;

	public ArrayList<Carte> lcartes = new ArrayList<Carte>();

	// clé de décodage du fichier zmap
	static long codage[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static int posCodage = 0;
	static long incrCodage = 13;
	
	/**
	 * Moves to the next slot cyclically, wrapping after the tenth entry, and raises the increment
	 * by one. After the reset in init the first call returns codage[1] + 14, the second codage[2]
	 * + 15, and the tenth wraps to codage[0] + 23.
	 */
	static long nouveauCodage() {
		posCodage++;
		if (posCodage >= codage.length)
			posCodage = 0;
		incrCodage++;
		return codage[posCodage] + incrCodage;
	}
	
	/**
	 * The file must hold these bytes just before its declared length; verifierFichierZmap compares
	 * them one character at a time.
	 */
	static final String codeDeFin = "ekHkxBFdP\n";

	
	/**
	 * err is cleared here, so afterwards it holds only this load's messages.
	 */
	public static void init(CarteBitmap carteBitmap, String ficsrce) {
		
		err = null;
		
		if ( ! new File(ficsrce).exists()) {
			messageErreur("Le fichier de cartographie " + ficsrce + " est introuvable");
			return;
		}

		if (!verifierFichierZmap(ficsrce)) {
			messageErreur("Le fichier de cartographie " + ficsrce + " est incorrect (chargement impossible");
			return;
		}

		
		messageErreur("Le fichier de cartographie " + ficsrce + " a été trouvé");

		BufferedReader br = null;

		try {

			// Resetting the key state makes every load decode from the same sequence, whatever
			// earlier loads consumed.
			posCodage = 0;
			incrCodage = 13;
			
			br = new BufferedReader(new FileReader(ficsrce));
			String s, s2;

			// The first line is the declared size checked by verifierFichierZmap; here it is read
			// only to move past it.
			s = br.readLine(); // taille fichier de cartographie
			
			s2 = br.readLine(); // nb de cartes
			long nbCartes = Long.parseLong(s2) - nouveauCodage(); 
			messageErreur("nb cartes = " + nbCartes);
			int i = 0;
			// Each map takes seven lines in this order: offset, length, zoom, minLon, minLat,
			// maxLon, maxLat; reading them in another order would shift every key value.
			while (i < nbCartes) {
				Carte carte = new Carte();
				// Every map from this file shares the container path; only pos, len and the bounds
				// differ.
				carte.fic = ficsrce;
				s2 = br.readLine();
				carte.pos = Long.parseLong(s2) - nouveauCodage();
				s2 = br.readLine();
				carte.len = Long.parseLong(s2) - nouveauCodage();
				s2 = br.readLine();
				long zoom = Long.parseLong(s2) - nouveauCodage();
				s2 = br.readLine();
				carte.minLon = Double.parseDouble(s2) - nouveauCodage();
				s2 = br.readLine();
				carte.minLat = Double.parseDouble(s2) - nouveauCodage();
				s2 = br.readLine();
				carte.maxLon = Double.parseDouble(s2) - nouveauCodage();
				s2 = br.readLine();
				carte.maxLat = Double.parseDouble(s2) - nouveauCodage();
				
				// A zoom value with no branch below is still decoded, consuming key values, but
				// its map is not stored.
				if (zoom == 2)
					carteBitmap.cartes1600.lcartes.add(carte);
				else if (zoom == 4)
					carteBitmap.cartes400.lcartes.add(carte);
				else if (zoom == 5)
					carteBitmap.cartes200.lcartes.add(carte);
				else if (zoom == 6)
					carteBitmap.cartes100.lcartes.add(carte);
				else if (zoom == 7)
					carteBitmap.cartes50.lcartes.add(carte);
				else if (zoom == 8)
					carteBitmap.cartes25.lcartes.add(carte);
				else if (zoom == 9)
					carteBitmap.cartes10.lcartes.add(carte);
				else if (zoom == 10)
					carteBitmap.cartes4.lcartes.add(carte);
				else if (zoom == 11)
					carteBitmap.cartes3.lcartes.add(carte);
				else if (zoom == 12)
					carteBitmap.cartes2.lcartes.add(carte);
				else if (zoom == 13)
					carteBitmap.cartes1.lcartes.add(carte);
				
				i++;
			}
			
			br.close();
			
		} catch (Exception e) {
			// Maps added before the failure stay in their groups, so a broken file can leave a
			// partial index.
			messageErreur("Erreur lecture fichier cartographie " + ficsrce + " (" + e.getMessage() + ")");		
			try { if (br != null) br.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Returns true only when the first line parses as a length, the file is at least that long and
	 * the ten bytes ending at that length match codeDeFin; extra bytes after it are allowed.
	 * Example: a declared 5000 skips 4990 bytes and compares bytes 4990 to 4999.
	 */
	public static boolean verifierFichierZmap(String fic) {
		
		boolean res = false;
		
		// vérifier le fichier zmap : longueur et code de fin
		try {
			BufferedReader br = new BufferedReader(new FileReader(fic));
			String s;

			s = br.readLine();
			br.close();
			long len = Long.parseLong(s) ;
			
			long len2 = new File(fic).length();
			
			if (len2>= len) {		
				FileInputStream fis = new FileInputStream(fic);
			
				fis.skip(len-codeDeFin.length());
			
				int c;
				boolean ok = true;
			
				for (int i=0; i < codeDeFin.length(); i++) {
					c = fis.read();
				
					// There is no break, so every mismatching byte is logged.
					if (c != codeDeFin.charAt(i)) {
						ok = false;
						messageErreur("Erreur code de fin " + i + " lu: " + c + " attendu: " + codeDeFin.charAt(i));
					}
				}
			
				fis.close();
			
				if (ok)
					res = true;
				else
					messageErreur("Erreur : le fichier ZMAP " + fic + " contient des données incorrectes");				
			}
			else {
				messageErreur("Erreur : le fichier ZMAP " + fic + " est incomplet");
			}
		}
		catch (Exception e) {
			// A missing or non-numeric first line lands here and leaves res false.
			messageErreur("Erreur vérification fichier ZMAP " + fic + " (" + e.getMessage() + ")");
		}
		
		return res;
	}
	
	
	public static void messageErreur(String s) {
		if (CarteGroupe.err == null)
			CarteGroupe.err = "";
		CarteGroupe.err += s + "\n";
	}
}
