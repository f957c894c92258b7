/*
 * Downloads a map into a single temporary file, tmp_<fic>.zmap0, that grows part by part so a
 * relaunch can resume from the file's length. An AsyncTask gets the expected total size. It takes
 * it from the first line of the temporary file if that file exists, or else from the first line of
 * part 1 on the server. It then fetches parts of 50,000,000 bytes into a staging file and appends
 * each one that arrives whole. When the byte counter reaches the total, the temporary file is
 * renamed to <fic>.zmap and loaded through CarteGroupe. onPostExecute then checks the file and
 * shows the result; incrusterInfoTelechargement draws the progress from the same counters.
 */
package carte50.bretagne;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class TelechargerOld
{
	/**
	 * Shared activity holding the byte counters, the download flag and cb; it must be set before
	 * lancer.
	 */
	public static Carte50BretagneActivity appli = null;
	public static String err = null;

	/**
	 * The card list is not used; the call just forwards to the three-argument version.
	 */
	public static void lancer(String surl, String fic, String rep, ArrayList<Carte> lcartes)
	{
			lancer(surl, fic, rep);

	}
	public static void lancer(String surl, String fic, String rep)
	{
		err = null;
		// doInBackground runs on a worker thread with the three values given to execute, and its
		// return value is passed to onPostExecute on the UI thread.
		new AsyncTask<String, Void, String>()
		{
			@Override
			protected String doInBackground(String... params)
			{
				String surl = params[0];
				String fic = params[1];
				String rep = params[2];

				// Fichier temporaire ?
				if (new File(rep+"/"+"tmp_"+fic+".zmap0").exists())
				{
					// Relecture du fichier
					try
					{ 
						// When a temporary file exists, its first line is parsed as the total byte
						// count.
						BufferedReader br = new BufferedReader(new FileReader(rep+"/"+"tmp_"+fic+".zmap0"));
						String ligne = br.readLine();
						br.close();
						long count = Long.parseLong(ligne);
						appli.totalTelechargement = count;
					} 
					catch (Exception ex) 
					{
						messageErreur("Erreur téléchargement, lecture impossible ("+ex.getMessage()+")"); 
					} 
				}
				else
				{
					try
					{
						// Creates an empty temporary file so the resume logic below starts from
						// length 0.
						new FileOutputStream(rep+"/"+"tmp_"+fic+".zmap0").close();
						URL url = new URL(surl+"/"+fic+"_1.zmap0");
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						// The first line of the part 1 response is taken as the total size;
						// Integer.parseInt limits it to int range.
						long len = Integer.parseInt(br.readLine());
						System.out.println("Taille "+fic+" : "+len);
						appli.totalTelechargement = len;
						br.close();
						connection.disconnect();
					}
					catch (Exception ex) { messageErreur("Erreur téléchargement, connexion impossible ("+ex.getMessage()+")"); }
				}

				appli.telechargementEnCours = true;
				messageErreur("Début téléchargement depuis "+surl);
				messageErreur("dans le fichier temporaire "+rep+"/"+"tmp_"+fic+".zmap0");
				messageErreur("le "+LibFaireDate.faireJMAHMS());
				messageErreur("");
				// Resuming relies on the temporary file's length being the number of bytes already
				// counted.
				appli.countTelechargement = (new File(rep+"/"+"tmp_"+fic+".zmap0")).length();
				// The start index skips parts already appended: 100,000,000 bytes present makes i
				// start at 3, leaving passes 3 to 19.
				for (long i=appli.countTelechargement/50000000L+1; i<20; i++)
				{
					// The counter is re-read from disk on every pass, which drops bytes counted
					// during a failed or short attempt.
					appli.countTelechargement = (new File(rep+"/"+"tmp_"+fic+".zmap0")).length();
					messageErreur("Nombre d'octets déjà téléchargés = "+appli.countTelechargement+" ("+(appli.countTelechargement/1000000L)+"Mo)"); 
					HttpURLConnection connection = null;
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;
					try
					{	
						// The part to fetch follows from the length: 100,000,000 bytes gives part
						// 3.
						long num = ((new File(rep+"/"+"tmp_"+fic+".zmap0")).length() / 50000000L)+1;
						URL url = new URL(surl+"/"+fic+"_"+num+".zmap0"); 
						messageErreur("Début téléchargement "+fic+"_"+num+".zmap0");
						connection = (HttpURLConnection)url.openConnection();
						bis = new BufferedInputStream(connection.getInputStream());
						// Each attempt is staged in tmp.zmap0, truncated on open, so a failed
						// attempt never touches the temporary file.
						bos = new BufferedOutputStream(new FileOutputStream(rep+"/"+"tmp.zmap0"));
						long octetsDebutSec = (new Date()).getTime(); // pour chronométrer le téléchargement
						long totalOctets = 0;
						while (true)
						{
							int cc = bis.read();
							if (cc == -1) break;
							bos.write(cc);
							totalOctets++;
							appli.countTelechargement++;
							// Stops as soon as the overall count reaches the total, which ends the
							// last, shorter part.
							if (appli.countTelechargement == appli.totalTelechargement) break;
							if (((new Date()).getTime() - octetsDebutSec) > 4000L)
							{
								octetsDebutSec = (new Date()).getTime();
							}
						}
						if (bis != null) try { bis.close(); } catch (Exception ex) {}
						if (bos != null) try { bos.close(); } catch (Exception ex) {}
						if (connection != null) try { connection.disconnect(); } catch (Exception ex) {}
						// Staged bytes are appended only for a full 50,000,000-byte part or when
						// the total has been reached; otherwise the staging file is left and the
						// part is fetched again.
						if ((totalOctets == 50000000L) || (appli.countTelechargement == appli.totalTelechargement))
						{
							// parfait
							// Ajout des octets au fichier en cours
							BufferedInputStream bismin = new BufferedInputStream(new FileInputStream(rep+"/"+"tmp.zmap0"));
							// Opened in append mode so earlier parts are kept.
							BufferedOutputStream bosmin =new BufferedOutputStream(new FileOutputStream(rep+"/"+"tmp_"+fic+".zmap0", true));
							while (true)
							{
								int c = bismin.read();
								if (c == -1) break;
								bosmin.write(c);
							}
							bismin.close();
							bosmin.close();
							new File(rep+"/"+"tmp.zmap0").delete();
						}
					} 
					catch (Exception ex) 
					{ 
						messageErreur("Erreur téléchargement, arrêt en cours de téléchargement ("+ex.getMessage()+")"); 
						if (bis != null) try { bis.close(); } catch (Exception e2) {}
						if (bos != null) try { bos.close(); } catch (Exception e2) {}
						if (connection != null) try { connection.disconnect(); } catch (Exception e2) {}
					}
					// Leaves the pass loop once the total is reached, even if passes remain.
					if (appli.countTelechargement == appli.totalTelechargement) break;
				}
				messageErreur("Fin téléchargement le "+LibFaireDate.faireJMAHMS()); 
				messageErreur("");

				if (appli.countTelechargement != appli.totalTelechargement)
				{
					messageErreur("Echec téléchargement ("+appli.countTelechargement+" octets téléchargés sur "+appli.totalTelechargement+")");
					// On failure the temporary file is kept, so the next launch resumes from its
					// length.
					new File(rep+"/"+fic).delete();
				}
				else
				{
					messageErreur("Succès téléchargement");
					new File(rep+"/"+fic+".zmap0").delete();
					// The temporary file becomes the final .zmap before CarteGroupe.init reads it.
					new File(rep+"/"+"tmp_"+fic+".zmap0").renameTo(new File(rep+"/"+fic+".zmap"));
					CarteGroupe.init(appli.cb, rep+"/"+fic+".zmap");
					messageErreur(CarteGroupe.err);
					// A null cb after init leads to a request to restart the app.
					if (appli.cb == null)
					{
						messageErreur("Veuillez maintenant arrêter l'application et la relancer");
					}
					else
					{
						if (appli.cb.cartes1600 != null) messageErreur("Nombre de cartes 1/1600000 : "+appli.cb.cartes1600.lcartes.size());
						if (appli.cb.cartes400 != null) messageErreur("Nombre de cartes 1/400000 : "+appli.cb.cartes400.lcartes.size());
						if (appli.cb.cartes100 != null) messageErreur("Nombre de cartes 1/100000 : "+appli.cb.cartes100.lcartes.size());
						if (appli.cb.cartes25 != null) messageErreur("Nombre de cartes 1/25000 : "+appli.cb.cartes25.lcartes.size());
						if (appli.cb.cartes1 != null) messageErreur("Nombre de cartes 1/1000 : "+appli.cb.cartes1.lcartes.size());
					}
				}
				return(fic);
			}
		
			@Override
			protected void onPostExecute(String result)
			{
				appli.telechargementEnCours = false;
				String res;
				// The same counter test decides success here; on success the .zmap file is
				// checked, and it is deleted if the check fails.
				if (appli.countTelechargement == appli.totalTelechargement)
				{
					boolean verif = CarteGroupe.verifierFichierZmap(rep+"/"+fic+".zmap");
					if (verif) res = "Succès du téléchargement de "+result+" ("+appli.countTelechargement+" octets téléchargés, "+(appli.countTelechargement/1000000L)+"Mo)";
					else
					{
						res = "Echec du téléchargement de "+result+", veuillez recommencer)";
						(new File(rep+"/"+fic+".zmap")).delete();
					}
				}
				else res = "Echec du téléchargement de "+result
						+" ("+appli.countTelechargement+" octets téléchargés sur "+appli.totalTelechargement
						+", "+(appli.countTelechargement/1000000L)+"Mo sur "+(appli.totalTelechargement/1000000L)+")"
						+"\n\nVeuillez relancer le téléchargement, il reprendra automatiquement là où il s'est arrêté.";
				appli.alert(res);
			}
		}.execute(surl, fic, rep);
	}
	
	/**
	 * Draws a 200 by 20 banner with the share done; 30,000,000 of 120,000,000 bytes gives 25,
	 * capped at 100.
	 */
	public static void incrusterInfoTelechargement(Paint p, Canvas c)
	{
		p.setColor(Color.rgb(249, 235, 181));
		c.drawRect(0, 0, 200, 20, p);
		p.setColor(Color.BLACK);
		int pc = (int)(100*appli.countTelechargement/appli.totalTelechargement);
		if (pc > 100) pc = 100;
		c.drawText(pc+" % du téléchargement effectué", 10, 15, p);
	}

	/**
	 * Appends the line plus a newline, starting from an empty string when err is null.
	 */
	public static void messageErreur(String s)
	{
		if (err == null) err = "";
		err += s+"\n";
	}
}
