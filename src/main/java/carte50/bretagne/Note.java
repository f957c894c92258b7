/*
 * Converts one text line of the form "[lon,lat] [Km k] text" into a Note and back. Both the
 * coordinate and the kilometre brackets are optional, and a parse failure leaves the raw line as
 * the text.
 */
package carte50.bretagne;

public class Note
{
    public Double   lon      = null;
    public Double   lat      = null;
    public Double   km       = null;
    public String   txt      = "";

    public Integer distMin   = null;

    /**
     * Searches for "[Km " from the end of the coordinates, or from 0 when there are none. For
     * example, "[-3.5,48.1] [Km 12.5] Pont" gives lon -3.5, lat 48.1, km 12.5 and txt "Pont". Any
     * exception, for example when nothing follows the last bracket, is swallowed and keeps the
     * fields set so far.
     */
    static public Note decoder(String ligne)
    {
        int      pos1 = -1;
        int      pos2 = -1;
        int      pos3 = -1;
        int      pos4 = -1;
        int      pos5 = -1;
        Note n = new Note();

        n.txt = ligne;
        try
            {
            pos1 = ligne.indexOf("[");
            pos2 = ligne.indexOf(",",pos1);
            pos3 = ligne.indexOf("]",pos2);

            if (pos1>=0 && pos2>=0 && pos3>=0)
                {
                n.lon = Double.parseDouble(ligne.substring(pos1+1,pos2));
                n.lat = Double.parseDouble(ligne.substring(pos2+1,pos3));
                }
            else
                pos3 = 0;

            try
                {pos4 = ligne.indexOf("[Km ",pos3); pos5 = ligne.indexOf("]",pos4);}
                catch(Exception e) {}

            if (pos4>=0 && pos5>=0)
                {
                n.km = Double.parseDouble(ligne.substring(pos4+4,pos5));
                n.txt = ligne.substring(pos5+2);
                }
            else
                {
                if (pos1>=0 && pos2>=0 && pos3>=0)
                    n.txt = ligne.substring(pos3+2);
                }
            }
        catch (Exception e)
            {
            }

        return(n);
        }


    public String toString(Note n)
        {
        String               s = "";

        if (n.lon!=null)
            {
            s += "[";
            s += doubleToString(n.lon,6);
            s += ",";
            s += doubleToString(n.lat,6);
            s += "] ";
            }

        if (n.km!=null)
            {
            s += "[Km ";
            s += doubleToString(n.km,1);
            s += "] ";
            }

        s  += n.txt;

        return(s);
        }


    /**
     * Truncates to nbDecimales digits, never rounding, and pads with zeros: 12.56 with 1 gives
     * "12.5", and 48.1 with 6 gives "48.100000". With 10 or more decimals, Double.toString is
     * returned unchanged.
     */
    public String doubleToString(double d,int nbDecimales)
        {
        String  s = Double.toString(d);

        try
            {
            int   pos = s.indexOf(".");
            if (pos>=0 && nbDecimales<10)
                s = s.substring(0,pos+1)+(s.substring(pos+1)+"0000000000").substring(0,nbDecimales);
            }
          catch(Exception e)
            {
            }

		return(s);
        }

    }
