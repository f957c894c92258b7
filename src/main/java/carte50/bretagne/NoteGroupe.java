/*
 * Loads groups of notes from a text stream, finds the note nearest to a GPS position and shows it
 * with its neighbours in two text fields. chargerFichier builds the groups, and chercherNote picks
 * a group and stores the nearest index in that group's noteCourante. produireNotes reads that
 * index to choose which notes to format through produireTexteNote and filtrerNote. Loading
 * messages accumulate in the static err string, which produireNotes resets to null.
 */
package carte50.bretagne;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
* <code>NoteGroupe</code> groupe de notes
*    Une NoteGroupe comprend :
*    - un nom principal
*    - un nom secondaire
*    - une ArrayList de Notes (longitude, latitude, kilométrage, texte associé)
*/

public class NoteGroupe
{
    public String              nom_principal;
    public String              nom_secondaire;
    public ArrayList<Note>     lnotes;
    /**
     * Index in lnotes of the note nearest to the last searched position; it is -1 until
     * chercherNote selects this group.
     */
    public int                 noteCourante;
	
    public static String       err = null;

    public NoteGroupe()
        {
        nom_principal   = null;
        nom_secondaire  = null;
        lnotes          = new ArrayList<Note>();
        noteCourante    = -1;
        }

    
    /**
    * <code>produireNotes</code> Choisir et organiser les notes à afficher à l'utilisateur
    *   
    * @param lgroupes   collection de tous les groupes de notes
    * @param posGps     Position courante
    * @param txt1       EditText receveur des notes à afficher en titre
    * @param txt2       EditText receveur des notes à afficher en texte
    * @param appli      référence de l'application
    */
    static void produireNotes(ArrayList<NoteGroupe> lgroupes,PositionGps posGps,EditText txt1,EditText txt2,Carte50BretagneActivity appli)
        {
        String              stxt1           = "";
		String              stxt2           = "";
		int                 pos_debut_bleu  = -1;
		int                 pos_fin_bleu    = -1;
		int                 pos_debut_titre = -1;
		int                 pos_fin_titre   = -1;
        
        err = null;

        NoteGroupe ngCandidat = chercherNote(lgroupes,posGps);

        if (ngCandidat==null)
            {
            txt1.setText("Information non disponible");
            return;
            }

        // The title starts at 0 and is set in bold below, and the note before the current one, if
        // any, follows a blank line in txt1.
        pos_debut_titre = stxt1.length();
				  
        stxt1 += ngCandidat.nom_principal + " - " + ngCandidat.nom_secondaire;
        pos_fin_titre = stxt1.length();
        stxt1 += "\n";

        stxt1 += "\n";
        
        if (ngCandidat.noteCourante>=1)
			stxt1 += produireTexteNote(ngCandidat.lnotes.get(ngCandidat.noteCourante-1),posGps);
				  
        // txt2 holds the current note, marked bold and blue between pos_debut_bleu and
        // pos_fin_bleu, then at most three following notes. With noteCourante 2 in a list of 5,
        // notes 2, 3 and 4 are shown.
        if (ngCandidat.noteCourante>=0)
            {
            pos_debut_bleu = stxt2.length();
			stxt2 += produireTexteNote(ngCandidat.lnotes.get(ngCandidat.noteCourante),posGps);
			pos_fin_bleu = stxt2.length();
            }

        if ( (ngCandidat.noteCourante+1)<ngCandidat.lnotes.size())
          stxt2 += produireTexteNote(ngCandidat.lnotes.get(ngCandidat.noteCourante+1),posGps);
                  
        if ( (ngCandidat.noteCourante+2)<ngCandidat.lnotes.size())
            stxt2 += produireTexteNote(ngCandidat.lnotes.get(ngCandidat.noteCourante+2),posGps);
                  
        if ( (ngCandidat.noteCourante+3)<ngCandidat.lnotes.size())
            stxt2 += produireTexteNote(ngCandidat.lnotes.get(ngCandidat.noteCourante+3),posGps);
                  
        if (pos_debut_titre<0 && pos_debut_bleu<0)
            txt1.setText(stxt1);
        else
            {
            SpannableString sp = new SpannableString(stxt1);
            if (pos_debut_titre>=0)
                {
                sp.setSpan(new StyleSpan(Typeface.BOLD), pos_debut_titre,pos_fin_titre, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt1.setText(sp,TextView.BufferType.SPANNABLE);
                }
            }
                  
        if (pos_debut_bleu>=0)	
            {
            SpannableString	sp = new SpannableString(stxt2);
            sp.setSpan(new StyleSpan(Typeface.BOLD), pos_debut_bleu,pos_fin_bleu, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(Color.BLUE), pos_debut_bleu,pos_fin_bleu, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt2.setText(sp,TextView.BufferType.SPANNABLE);
            }
        else 		  
            txt2.setText(stxt2);
		}

                  
    /**
     * Scans every note with coordinates across all groups and keeps the strictly smallest
     * distance, so on a tie the first note found wins; null comes back when no note has
     * coordinates. Each closer note overwrites its group's noteCourante, so a group passed over
     * earlier keeps the index it had then.
     */
    static NoteGroupe chercherNote(ArrayList<NoteGroupe> lgroupes,PositionGps pg)
        {
        NoteGroupe  ngMin = null;
        // Starting bound: a note at this distance or farther is never selected.
        double      minInit = 10000000;
        double      min = minInit;
                   
        for (int i=0;i<lgroupes.size();i++)
            {
			for (int k=0;k<lgroupes.get(i).lnotes.size();k++)
                {
                if (lgroupes.get(i).lnotes.get(k).lon!=null)
                    {
					PositionGps pg2 = new PositionGps(lgroupes.get(i).lnotes.get(k).lon,lgroupes.get(i).lnotes.get(k).lat);
					double      dist = LibCalculerDistance.entre2pos(pg,pg2);
                                          
					if (dist<min)
                        {
                        ngMin = lgroupes.get(i);
                        ngMin.noteCourante = k;
						min = dist;
                        }
					}
				}
			}
                                  
        return(ngMin);
        }


    /**
     * Returns "" when the note text is empty; otherwise it returns "[Km k à d] text" plus a
     * newline, with each bracket part present only when known.
     */
    static String produireTexteNote(Note n,PositionGps pg)
        {
        String              s = "";
		int                 dist = -1;
        
        if (n.lon!=null)
			{
            // The distance is scaled by 1000 and truncated to whole metres. A dist of -1 marks a
            // note without coordinates and leaves the distance out.
            dist = (int)(1000*LibCalculerDistance.entre2pos(pg,new PositionGps(n.lon,n.lat)));
			}
                          
        if (n.txt.length()>0)
            {
            s += "[";
            if (n.km!=null)
                s += "Km "+LibDoubleToString.convertir(n.km,2) + " ";
                           
            if (dist>=0)
                {
                s += "à ";
              
                // Above 1000 m the value is cut to one decimal, not rounded: 2345 gives "2.3km",
                // while exactly 1000 stays "1000m".
                if (dist>1000)
                    s += dist/1000 + "." + (dist%1000)/100 + "km";
                else
                    s += dist + "m";
                }
                           
            s += "] ";   
            s  += filtrerNote(n.txt);
            s += "\n";
            }

        return(s);
        }
                  
                  
    /**
    * <code>filtrerNote</code> filtre rapide une note en enlevant les balises "<name>" et "<b>"
    * 
    * @param s   note à filtrer
    */
    static String filtrerNote(String s)
        {
        String  res = s;
        int     pos1,pos2;
        boolean fini;
        
        // Each pass removes the first <name>…</name> pair and the first <b>…</b> pair, keeping
        // their content. Passes repeat until one finds neither, so repeated or nested tags are all
        // stripped.
        do
            {
            fini = true;

            pos1 = res.indexOf("<name>");
            pos2 = res.indexOf("</name>");
            if (pos1>=0 && pos2>=0)
                {
                fini = false;
                res = res.substring(0,pos1) + res.substring(pos1+"<name>".length(),pos2) + res.substring(pos2+"</name>".length());
                }
           
            pos1 = res.indexOf("<b>");
            pos2 = res.indexOf("</b>");
            if (pos1>=0 && pos2>=0)
                {
                fini = false;
                res = res.substring(0,pos1) + res.substring(pos1+"<b>".length(),pos2) + res.substring(pos2+"</b>".length());
                }
            }
        while (fini!=true);
        
        return(res);
        }

		
    /**
     * Reads the stream as UTF-8 and returns the groups found, even after a read error. A group is
     * added only once it holds at least one note.
     */
    public static ArrayList<NoteGroupe> chargerFichier(InputStream is)
        {
		BufferedReader     br;
		String             s1;
		NoteGroupe         ng;	
		String             nom_principal;
		String             nom_secondaire;
		int                pos1,pos2;
		ArrayList<NoteGroupe> lgroupes;
		
		lgroupes = new ArrayList<NoteGroupe>();
        err = null;			
				
		try
			{
			br = new BufferedReader(new InputStreamReader(is,"utf-8"));
			// The first line is read and discarded before the loop.
			s1 = br.readLine();
			
			ng = new NoteGroupe();
			nom_principal = null;
				
			while ((s1=br.readLine())!=null)
				{
				// An h1 line only updates the main name used by groups opened later; it does not
				// close the current group.
				pos1 = s1.indexOf("<name><h1>");
				pos2 = s1.indexOf("</h1></name>");
				if (pos1>=0 && pos2>=0)
					{
					nom_principal = s1.substring(pos1+"<name><h1>".length(),pos2);
					}
				
				pos1 = s1.indexOf("<name><h2>");
				pos2 = s1.indexOf("</h2></name>");
				// An h2 line closes the current group and opens a new one named from the last h1
				// seen, which is null if none has been seen yet.
				if (pos1>=0 && pos2>=0)
					{
					nom_secondaire = s1.substring(pos1+"<name><h2>".length(),pos2);
					
					if (ng.lnotes.size()>0)
						lgroupes.add(ng);
						
					ng = new NoteGroupe();
					ng.nom_principal  = nom_principal;
					ng.nom_secondaire = nom_secondaire;
					}
				
				// Once a group has both names, every following line is decoded as a note,
				// including the h2 line just matched and later h1 lines; lines before the first h2
				// are skipped. A group opened before any h1 keeps a null main name and so collects
				// nothing.
				if (ng.nom_principal!=null && ng.nom_secondaire!=null)
					{
					Note	n;
					
					n = Note.decoder(s1);
					ng.lnotes.add(n);
					}
				}
				
			br.close();
            
            // The last open group is added only here, so it is not returned if an exception skips
            // this step.
            if (ng.lnotes.size()>0)
				lgroupes.add(ng);
			}
		catch (Exception e)
			{
			messageErreur("Erreur lecture fichier de notes ");
			}

        // This count is appended on success and on failure, so err is never null after loading.
        messageErreur("Nombre de groupes de notes chargés : " + lgroupes.size());
        return(lgroupes);
        }
                  
                  
    /**
     * Creates err on first use and appends each message on its own line.
     */
    public static void messageErreur(String m)
        {
        if (err==null)
            err = "";
        err += m + "\n";
        }
    }
