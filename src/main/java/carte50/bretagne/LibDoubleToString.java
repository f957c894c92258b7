/*
 * Formats a double as text with a fixed number of decimals, truncating rather than rounding, and
 * can left-pad the integer part with zeros.
 */
package carte50.bretagne;

public class LibDoubleToString {

	public static String convertir(double d) {
		return convertir(d, -1, 6);
	}

	public static String convertir(double d, int nbDecimales) {
		return convertir(d, -1, nbDecimales);
	}
	
	/**
	 * Example: convertir(-2.3, 3, 6) gives "-02.300000" because the minus sign counts toward
	 * nbEnt, and convertir(48.3, 3, 6) gives "048.300000". A longer integer part keeps only its
	 * last nbEnt digits. If a substring fails, for instance when nbDecimales exceeds the padded
	 * length, the unformatted text is returned.
	 */
	public static String convertir(double d, int nbEnt, int nbDecimales) {  // nombre total de chiffres de la partie entiere
		
		String s = Double.toString(d);
		
		try {
			
			int pos = s.indexOf(".");
			
			if (pos < 0) {
				s = s + ".0000000000";
			}
		
			pos = s.indexOf(".");

			if (nbEnt == -1) {
				// Example: 2.345678 with 3 decimals becomes "2.345".
				s =  s.substring(0, pos+1) + (s.substring(pos+1) + "0000000000").substring(0, nbDecimales);
			}
			else {
				String signe = "";
				String ent = s.substring(0, pos);
				String dec = s.substring(pos+1);
				if (d < 0) {
					signe = "-";
					ent = ent.substring(1);	
					nbEnt--;
				}
				
				ent = "0000000000" + ent;
				dec = dec + "0000000000";
				
				ent = ent.substring(ent.length()-nbEnt);
				dec = dec.substring(0, nbDecimales);
				
				s = signe + ent + "." + dec;
				
			}
		}		
		catch (Exception e) {				
		}
		
		return s;
	}
	
	public static void main(String s[]) {
		
		System.out.println(convertir(-2, 3, 6));
		System.out.println(convertir(0, 3, 6));
		System.out.println(convertir(2, 3, 6));
		System.out.println(convertir(-2.3, 3, 6));
		System.out.println(convertir(2.3, 3, 6));
		System.out.println(convertir(48.3, 3, 6));
		System.out.println(convertir(-15.2, 3, 6));
		System.out.println(convertir(-1.2, 3, 6));
	}
	
}
