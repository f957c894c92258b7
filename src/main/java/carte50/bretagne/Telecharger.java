/*
 * Downloads a map split into numbered parts of 50,000,000 bytes each, then joins them into one
 * .zmap file and loads it. lancer starts a thread that scans rep for parts already at full size
 * and downloads the first incomplete one, repeating for at most 20 passes. Once every part is
 * complete, the parts are copied in order into tmp_<fic>.zmap0. That file replaces <fic>.zmap only
 * when its length is exactly the number of parts times 50,000,000. Progress goes to the shared
 * activity through messageHautGauche and afficherCarte, user messages go through HandleEvent, and
 * a text log builds up in err.
 */
package carte50.bretagne;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class Telecharger
{
	/**
	 * Shared activity that the worker thread reads and writes: the download flag, the byte
	 * counters, the overlay text and cb; it must be set before lancer is called.
	 */
	public static Carte50BretagneActivity appli = null;
	/**
	 * Log text built by messageErreur; lancer resets it to null before each run.
	 */
	public static String err = null;
	
	/**
	 * Returns at once; all the work runs on a new thread. sNbFic is the part count as text, parsed
	 * inside the thread, and parts are fetched from surl/<fic>_<n>.zmap0 into rep.
	 */
	public static void lancer(String surl, String fic, String sNbFic, String rep)
	{
		err = null;
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				int maxFichier = Integer.parseInt(sNbFic);
				appli.telechargementEnCours = true;
				int numFichier = 0;
				long tentatives = 0;
				try
				{
					// Each pass rescans the disk and counts toward the limit whether it succeeds
					// or fails; with 3 parts and no errors, passes 1 to 3 download and pass 4
					// exits at the break below.
					while (tentatives < 20)
					{
						// Scan des fichiers pour savoir par quel fichier commencer
						numFichier = 1;
						while (new File(rep+"/"+fic+"_"+numFichier+".zmap0").length() == 50000000) numFichier++;
						
						if (numFichier > maxFichier) break ; // les fichiers ont été entièrement téléchargés
						
						// Sinon on télécharge le fichier courant
						appli.countTelechargement = 0;
						// The per-part counters are reset so the byte loop stops after one part's
						// size even if the server sends more.
						appli.totalTelechargement = 50000000;
						HttpURLConnection connection = null;
						BufferedInputStream bis = null;
						BufferedOutputStream bos = null;
						try
						{
							String furl = surl+"/"+fic+"_"+numFichier+".zmap0";
							HandleEvent.add(new Event("mess", "Téléchargement du fichier n°"+numFichier+" ("+maxFichier+" fichiers à télécharger)", null, null));
							URL url = new URL(furl);
							messageErreur("Téléchargement "+fic+"_"+numFichier+".zmap0");
							connection = (HttpURLConnection)url.openConnection();
							bis = new BufferedInputStream(connection.getInputStream());
							// Opening without append truncates the part, so an interrupted part
							// restarts from byte 0 on the next pass.
							bos = new BufferedOutputStream(new FileOutputStream(rep+"/"+fic+"_"+numFichier+".zmap0"));
							long octetsDebutSec = (new Date()).getTime(); // pour chronométrer le téléchargement
							long totalOctets = 0;
							long percent0 = -1;
							while (true)
							{
								int c = bis.read();
								if (c == -1) break;
								bos.write(c);
								// Progress is checked every 500,000 bytes, before the increment,
								// so the first check is at 0; at 25,000,000 bytes it shows 50%.
								if (totalOctets % 500000 == 0)
								{
									long percent = 100*totalOctets / 50000000L;
									if (percent > 100) percent = 100;
									appli.messageHautGauche = "Téléchargement "+numFichier+"/"+maxFichier+"  :  "+percent+"%"; 
									if (percent != percent0)
									{
										percent0 = percent;
										// The map is redrawn only when the percentage changes, not
										// at every check.
										appli.afficherCarte(0);
									}
								}
								totalOctets++;
								appli.countTelechargement++;
								// Stops at exactly 50,000,000 bytes; a shorter response ends at
								// read() returning -1 instead, leaving a part that the next scan
								// will redownload.
								if (appli.countTelechargement == appli.totalTelechargement) break;
								if (((new Date()).getTime() - octetsDebutSec) > 4000L)
								{
									octetsDebutSec = (new Date()).getTime();
								}
							}
						
						} catch (Exception ex) { 
							HandleEvent.add(new Event("mess", "Erreur pendant le téléchargement du fichier n°"+numFichier+", veuillez relancer le téléchargement de la cartographie", null, null));
							messageErreur("Erreur téléchargement, arrêt en cours de téléchargement ("+ex.getMessage()+")");
						} finally {
							try { if (bis != null) bis.close(); } catch (Exception ex) {}
							try { if (bos != null) bos.close(); } catch (Exception ex) {}
							try { if (connection != null) connection.disconnect(); } catch (Exception ex) {}
						}
						tentatives++;
					}
					
					// Les téléchargements se sont terminés (avec ou sans erreur) -> concaténation des fichiers .zmap0 numérotés dans le fichier temporaire
					if (numFichier > maxFichier)
					{
						// Reached only when the scan found every part at full size.
						HandleEvent.add(new Event("mess", "Les fichiers ont été téléchargés, les opérations de post-téléchargement sont en cours (ceci peut prendre prendre plusieurs minutes)", null, null));
						messageErreur("Le téléchargement est complet");
						messageErreur("Post-téléchargement");
						try
						{
							long count = 0;
							// Parts are appended in order 1..maxFichier, so the byte order of the
							// joined file follows the part numbers.
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(rep+"/"+"tmp_"+fic+".zmap0"));
							int n = 1;
							while (n <= maxFichier)
							{
								BufferedInputStream bis = new BufferedInputStream(new FileInputStream(rep+"/"+fic+"_"+n+".zmap0"));
								long percent0 = -1;
								while (true)
								{
									int c = bis.read();
									if (c == -1) break;
									bos.write(c);
									count++;
									if (count % 500000 == 0)
									{
										// The percentage is taken over all parts: with 4 parts,
										// 100,000,000 bytes copied gives 50%; percent0 resets for
										// each part, so each part's first check redraws.
										long percent = 100*count / (50000000L*maxFichier);
										if (percent > 100) percent = 100;
										appli.messageHautGauche = "Post téléchargement "+percent+"%";
										if (percent != percent0)
										{
											percent0 = percent;
											appli.afficherCarte(0);
										}
									}
								}
								bis.close();
								n++;
							}
							bos.close();
						}
						catch (Exception ex) 
						{
							HandleEvent.add(new Event("mess", "Erreur pendant les opérations de post téléchargement, veuillez relancer le téléchargement de la cartographie", null, null));
							messageErreur("Erreur post téléchargement lors de la copie des fichiers temporaires ("+ex.getMessage()+")");
						}
					}
					else
					{
						// Reached when 20 passes ended without every part complete.
						HandleEvent.add(new Event("mess", "Erreur pendant les opérations de post-téléchargement, veuillez relancer le téléchargement de la cartographie", null, null));
						messageErreur("Echec du téléchargement le "+LibFaireDate.faireJMAHMS());
					}
					
					try
					{
						// Clears the progress overlay whatever the outcome.
						appli.messageHautGauche = null;
						
						// Si tous les octets semblent avoir été téléchargés, on supprime les fichiers temporaires et on renomme le fichier buffer en fichier définitif, puis on charge la cartographie
						if (new File(rep+"/"+"tmp_"+fic+".zmap0").length() == maxFichier*50000000L)
						{
							// The joined file must be exactly maxFichier times 50,000,000 bytes (3
							// parts give 150,000,000); only then are the parts and the old .zmap
							// deleted and the temporary file renamed.
							for (int n=1; n<=maxFichier; n++) new File(rep+"/"+fic+"_"+n+".zmap0").delete();
							new File(rep+"/"+fic+".zmap").delete();
							new File(rep+"/"+"tmp_"+fic+".zmap0").renameTo(new File(rep+"/"+fic+".zmap"));
							// Loads the new map into the activity's cb.
							CarteGroupe.init(appli.cb, rep+"/"+fic+".zmap");
							HandleEvent.add(new Event("mess", "Le téléchargement est terminé. Le fichier de cartographie a été construit. " +
									"Le fichier a été enregistré sous le nom "+fic+".zmap dans le dossier "+rep+". Il est possible de déplacer " +
									"ce fichier, et dans ce cas, l'application devrait pouvoir le retrouver automatiquement.", null, null));
							messageErreur("Le fichier de cartographie a été construit");
						}  
						else
						{
							// non, il faut relancer le téléchargement
							HandleEvent.add(new Event("mess", "Une erreur s'est produite, veuillez relancer le téléchargement de la cartographie", null, null));
						}
					}
					catch (Exception ex) {}
				}
				catch (Exception ex) {} // erreur lors de l'envoi des messages : arrêt du téléchargement
				// Placed after the outer catch, so the flag is also cleared when an exception ends
				// the run early.
				appli.telechargementEnCours = false;
			}
		};
		th.start();
	}
			
	public static void main(String args[])
	{
		System.out.println("eeee");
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
