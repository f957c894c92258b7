/*
 * Holds a longitude/latitude rectangle, parsed from a file name or given directly, and tests
 * whether it lies inside another one.
 */
package carte50.bretagne;

public class RectangleGps
{
    static public String        err = "";

    /**
     * Both corners start as positions with null coordinates until they are set.
     */
    public PositionGps min  = new PositionGps();
    public PositionGps max  = new PositionGps();

    public RectangleGps()
        {
        }
    
    public RectangleGps(double minLon,double minLat,double maxLon,double maxLat)
        {
        this.min.lon = minLon;
        this.min.lat = minLat;
        this.max.lon = maxLon;
        this.max.lat = maxLat;
        }

    /**
     * Expects a name such as "carte__-4.5_48.9_-3.0_48.0.png", which gives min -4.5/48.9 and max
     * -3.0/48.0. After "__" come three values each ended by "_", then a fourth ended by the last
     * ".". A missing separator returns null silently, and a number that fails to parse appends to
     * err and also returns null.
     */
    static public RectangleGps extraireDuNom(String fic)
        {
        RectangleGps                gps = null;
        RectangleGps                rg;             
        int                         pos1,pos2;
            
        rg       = new RectangleGps();
        rg.min   = new PositionGps();
        rg.max   = new PositionGps();
                
        try
            {
            pos1 = fic.indexOf("__");
            if (pos1<0) return(gps);

            pos2 = fic.indexOf("_",pos1+2);
            if (pos2<0) return(gps);

            rg.min.lon = Double.parseDouble(fic.substring(pos1+2,pos2));
                
            pos1 = pos2+1;
            pos2 = fic.indexOf("_",pos1);
            if (pos2<0) return(gps);

            rg.min.lat = Double.parseDouble(fic.substring(pos1,pos2));
                    
            pos1 = pos2+1;
            pos2 = fic.indexOf("_",pos1);
            if (pos2<0) return(gps);

            rg.max.lon = Double.parseDouble(fic.substring(pos1,pos2));

            pos1 = pos2+1;
            // lastIndexOf passes over the decimal point of the fourth value and stops at the
            // extension.
            pos2 = fic.lastIndexOf(".");
            if (pos2<0) return(gps);

            rg.max.lat = Double.parseDouble(fic.substring(pos1,pos2));
            }
          catch(Exception e)
            {
            err += "Erreur RectangleGps.extraireDuNom(" + fic + ") : "+e.getMessage();
            rg = null;
            }
                
        gps = rg;
        return(gps);
        }

    /**
     * True only when min.lon >= out.min.lon, min.lat <= out.min.lat, max.lon <= out.max.lon and
     * max.lat >= out.max.lat. As in the tile names, min.lat is the top (northern) edge.
     */
    public boolean estInclusDans(RectangleGps out)
        {
        boolean     b = true;
        
        if (min.lon < out.min.lon)
            b = false;
        else
        if (min.lat > out.min.lat)
            b = false;
        else
        if (max.lon > out.max.lon)
            b = false;
        else
        if (max.lat < out.max.lat)
            b = false;
            
        return(b);
        }
	}
