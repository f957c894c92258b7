/*
 * Loads route data: notes from a file path or an asset, GPX traces from assets, and a list of
 * named routes from an asset text with three lines per entry. Each loader clears the static err,
 * copies in the error text of the parser it called, and returns an empty list when opening or
 * parsing throws.
 */
package carte50.bretagne;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Chemin {

	/**
	 * Must be set before any asset-based loader runs; otherwise the call throws, is logged, and an
	 * empty list is returned.
	 */
	static Carte50BretagneActivity moi;

	public String nom;
	public String code;
	
	static String err = null;

	ArrayList<TraceGpx> ltraces;
	
	/**
	 * Reads from the file system; the parsing is done by NoteGroupe.chargerFichier.
	 */
	public static ArrayList<NoteGroupe> chargerNotes(String fic) {
		
		err = null;
		
		ArrayList<NoteGroupe> lnotes = new ArrayList<NoteGroupe>();
		
		try {
			lnotes = NoteGroupe.chargerFichier(new FileInputStream(fic));
			
			if (NoteGroupe.err != null)
				messageErreur(NoteGroupe.err);

		}
		catch (Exception e) {
			messageErreur("Erreur Chemin.chargerNotes " + e.getMessage());
		}
		
		return lnotes;
	}

	public static ArrayList<NoteGroupe> chargerNotesAssets(String fic) {
		
		err = null;
		
		ArrayList<NoteGroupe> lnotes = new ArrayList<NoteGroupe>();
		
		try {
			lnotes = NoteGroupe.chargerFichier(moi.getResources().getAssets().open(fic));
			
			if (NoteGroupe.err != null)
				messageErreur(NoteGroupe.err);

		}
		catch (Exception e) {
			messageErreur("Erreur Chemin.chargerNotes " + e.getMessage());
		}
		
		return lnotes;
	}

	public static ArrayList<TraceGpx> chargerGpx(String fic) {
		
		err = null;
		ArrayList<TraceGpx> ltraces = new ArrayList<TraceGpx>();
		
		try {
			ltraces = TraceGpx.chargerFichierGpx(moi.getResources().getAssets().open(fic));
			
			if (TraceGpx.err != null)
				messageErreur(TraceGpx.err);

		}
		catch (Exception e) {
			messageErreur("Erreur Chemin.chargerGpx " + e.getMessage());
		}
		
		return ltraces;
	}
	
	/**
	 * An entry is added only once its third line has been read, so a trailing name without both
	 * following lines is dropped. Example: seven lines give two routes.
	 */
	public static ArrayList<Chemin> lister(String fic) {

		err = null;
		
		ArrayList<Chemin> res = new ArrayList<Chemin>();
		
		try {
			// Decoded as UTF-8 so accented names survive.
			BufferedReader br = new BufferedReader(new InputStreamReader(moi.getResources().getAssets().open(fic),"utf-8"));
			String s;
			
			// trois lignes par chemin : nom, code, puis une ligne ignorée
			while (true) {
				s = br.readLine();
				if (s == null)
					break;
				
				Chemin c = new Chemin();
				c.nom = s;

				s = br.readLine();
				if (s == null)
					break;
				c.code = s;

				s = br.readLine();
				if (s == null)
					break;
				res.add(c);
			}
				
			br.close();
		}
		catch (Exception e) {
			messageErreur("Erreur Chemin.lister " + e.getMessage());
		}
		
		return res;
	}
	
	
	public static void messageErreur(String s) {
		if (Chemin.err == null)
			Chemin.err = "";
		Chemin.err += s + "\n";
	}
}
