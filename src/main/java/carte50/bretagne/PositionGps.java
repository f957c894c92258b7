package carte50.bretagne;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
* class PositionGps : une position GPS
*/
public class PositionGps
{
    public Double       lon = null;
    public Double       lat = null;
    public long         time=0;

    /**
     * Stays null until the first message.
     */
    static String       err = null;

    public PositionGps()
        {
        }

    public PositionGps(double lon, double lat)
        {
        this.lon = lon;
        this.lat = lat;
        }

    public PositionGps(double lon, double lat, long time)
        {
        this.lon  = lon;
        this.lat  = lat;
        this.time = time;
        }


    /**
    * enregistrement d'une position GPS dans un fichier
    * @param fic	chemin complet du fichier
    * @param pos	position à ajouter
    * 
    * Si le fichier n'existe pas, le programme crée un nouveau fichier en partant
    * de zéro et le baptise avec la date et l'heure
    * Sinon le programme ajoute un trkpt à la fin du fichier existant sans le baptiser
    */
	public static void enregistrer(String fic,PositionGps pos)
        {
		File				f;
		String				head = null;
		BufferedWriter		bw = null;

		try
			{
			f = new File(fic);
			if (f.exists()==false)
				head = "<name>" + new Date() + "</name>";
			
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fic,true),"utf-8"));

            if (head!=null)
                {
                bw.write(head);
                bw.newLine();
                }
   
            bw.write("<trkpt lon=\"");
            String s = Double.toString(pos.lon); 
            // Coordinates are written as the first 9 characters of Double.toString, padded with
            // zeros. For example -3.123456789 gives "-3.123456", and 48.5 gives "48.500000".
            // Larger integer parts leave fewer decimals.
            if (s.indexOf(".")<0)
				s+= ".";
			bw.write((s+"0000000000").substring(0, 9)); 
            
            bw.write("\" lat=\"");
            s = Double.toString(pos.lat); 
            if (s.indexOf(".")<0)
				s+= ".";
			bw.write((s+"0000000000").substring(0, 9));  
            bw.write("\"");
            
            // The time is written as the raw long value, and ele is always 0.
            bw.write(" time=\""+(pos.time)+"\"");            
            
            bw.write("><ele>0</ele></trkpt>");
            bw.newLine();

            bw.close();
			}
          catch(Exception e)
            {
            messageErreur("PositionGps.enregistrer: enregistrement position GPS impossible");
            try { if (bw != null) bw.close(); } catch (Exception ex) {}
            }
        }


    /**
    * efface un fichier
    */
    public static void effacerFic(String fic)
        {
        try
            {
            File  f = new File(fic);
            
            f.delete();
            }
          catch (Exception e)
            {
            messageErreur("PositionGps.effacerFic: erreur");
            }
        }
        
        
    public static void messageErreur(String s)
        {
        if (err==null)
            err = "";
        err += s+"\n";
        }
    }
