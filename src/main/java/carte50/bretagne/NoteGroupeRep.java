/*
 * Reads a list of note directories, each given as a code and a label, and collects read errors in
 * the static messagesErreurs string.
 */
package carte50.bretagne;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NoteGroupeRep
{
    public String   code;
    public String   txt;
	
	public NoteGroupeRep(String code,String txt)
		{
		this.code = code;
		this.txt  = txt;
		}
	
    public static String messagesErreurs = "";
	                
	
	/**
	* <code>chargerListeRep</code> charge une liste de répertoires de notes
	* 
	* @param is InputStream  fichier de liste de répertoires
	* @return ArrayList de NoteGroupeRep
    */
	static ArrayList<NoteGroupeRep> chargerListeRep(InputStream is)
		{
		ArrayList<NoteGroupeRep>	lst = new ArrayList<NoteGroupeRep>();
		BufferedReader		        br;
		NoteGroupeRep		        nr;
		String						code,txt,ligne;
		
		try
			{
			br = new BufferedReader(new InputStreamReader(is,"utf-8"));

			// Lines come in groups of three: code, label, and a third line that is read but
			// ignored. A final group without its third line is dropped.
			while ((code=br.readLine())!=null)
				{
				txt   = br.readLine();
				ligne = br.readLine();

				if (ligne!=null)
					{
					nr = new NoteGroupeRep(code,txt);
					lst.add(nr);
					}
				}
			
			br.close();
			}
		catch (IOException e)
			{
			// Only IOException is caught, and the entries read before the error are still
			// returned.
			messageErreur("Erreur chargement des la liste des répertoires de notes : "+e.getMessage());
			}
			
		return(lst);
		}
		
		
    public static void messageErreur(String m)
        {
        messagesErreurs += m + "\n";
        }
    }
