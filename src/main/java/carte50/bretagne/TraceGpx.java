/*
 * Parses GPX-like text into traces by scanning tags one at a time, with no XML parser. The
 * file-path overload opens the stream and hands it to the stream overload, which reads every byte
 * as UTF-8, walks the text tag by tag and reacts only to trk, /trk, name and trkpt. Problems never
 * reach the caller as exceptions: they are appended to the static err, which each load resets
 * first, so err holds only the latest load's messages.
 */
package carte50.bretagne;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Une trace : un nom et une liste de positions. chargerFichierGpx lit les fichiers GPX (trk,
 * trkpt) et la trace courante tmp_trace.txt (une ligne name puis une ligne trkpt par point).
 */
public class TraceGpx {

	public String nom = null;
	public ArrayList<PositionGps> lpos = new ArrayList<PositionGps>();

	/**
	 * Shared by every load; null means no problem was recorded since the last reset.
	 */
	static String err = null;

	public static ArrayList<TraceGpx> chargerFichierGpx(String fic) {

		err = null;

		try {
			return chargerFichierGpx(new FileInputStream(fic));
		} catch (Exception e) {
			messageErreur("Erreur TraceGpx.chargerFichierGpx " + fic + " (" + e.getMessage() + ")");
		}

		// An empty list when the file cannot be opened or read.
		return new ArrayList<TraceGpx>();
	}

	/**
	 * Un nom lu hors d'une trace (métadonnées, ou première ligne de tmp_trace.txt) sert aux traces
	 * qui n'ont pas le leur. Les points lus hors d'un trk forment une trace.
	 */
	public static ArrayList<TraceGpx> chargerFichierGpx(InputStream is) {

		err = null;

		ArrayList<TraceGpx> res = new ArrayList<TraceGpx>();

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();

			String txt = bos.toString("utf-8");
			String nomHorsTrace = null;
			TraceGpx trace = null;
			int pos = 0;

			// Each pass takes the text between the next '<' and the following '>' as the tag; text
			// between tags is skipped, except a name's content.
			while (true) {
				int pos1 = txt.indexOf("<", pos);
				int pos2 = txt.indexOf(">", pos1 + 1);
				if (pos1 < 0 || pos2 < 0)
					break;
				pos = pos2 + 1;

				String balise = txt.substring(pos1 + 1, pos2);

				// estBalise keeps trkpt and trkseg from opening a new trace here.
				if (estBalise(balise, "trk")) {
					trace = new TraceGpx();
					res.add(trace);
				} else if (balise.equals("/trk")) {
					// Points after this and before the next trk start a new trace of their own.
					trace = null;
				} else if (balise.equals("name")) {
					int pos3 = txt.indexOf("</name>", pos);
					if (pos3 < 0)
						break;
					// &amp; is replaced last, so "&amp;lt;" yields "&lt;" and not "<".
					String nom = txt.substring(pos, pos3).trim().replace("&lt;", "<").replace("&gt;", ">")
							.replace("&amp;", "&");
					// A name read once the trace already has a name or any point is ignored.
					if (trace == null)
						nomHorsTrace = nom;
					else if (trace.nom == null && trace.lpos.size() == 0)
						trace.nom = nom;
				} else if (estBalise(balise, "trkpt")) {
					// A point outside any trk opens a trace, and the points that follow join it
					// until /trk.
					if (trace == null) {
						trace = new TraceGpx();
						res.add(trace);
					}
					try {
						PositionGps p = new PositionGps(Double.parseDouble(attribut(balise, "lon")),
								Double.parseDouble(attribut(balise, "lat")));
						// time is optional and must be a whole number: any other text fails
						// parseLong and drops the whole point.
						String time = attribut(balise, "time");
						if (time != null)
							p.time = Long.parseLong(time);
						trace.lpos.add(p);
					} catch (Exception e) {
						messageErreur("TraceGpx : point ignoré <" + balise + ">");
					}
				}
			}

			for (TraceGpx t : res) {
				if (t.nom == null)
					t.nom = (nomHorsTrace == null ? "" : nomHorsTrace);
			}
		} catch (Exception e) {
			messageErreur("Erreur lecture fichier GPX (" + e.getMessage() + ")");
		}

		return res;
	}

	static boolean estBalise(String balise, String nom) {
		// True for "trk", "trk id='1'" or "trk/", false for "trkpt" or "trkseg".
		return balise.startsWith(nom) && (balise.length() == nom.length()
				|| Character.isWhitespace(balise.charAt(nom.length())) || balise.charAt(nom.length()) == '/');
	}

	static String attribut(String balise, String nom) {
		// The leading \s keeps "lat" from matching the end of a longer attribute name; the result
		// is the quoted text without quote characters, trimmed, or null when absent.
		Matcher m = Pattern.compile("\\s" + nom + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(balise);
		return m.find() ? m.group(1).trim() : null;
	}

	public static void messageErreur(String s) {
		if (err == null)
			err = "";
		err += s + "\n";
	}
}
