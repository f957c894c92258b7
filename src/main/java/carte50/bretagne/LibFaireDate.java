/*
 * Builds text stamps from the current local date and time: a zero-padded sortable form joined by
 * underscores, and two readable French forms.
 */
package carte50.bretagne;

import java.util.Date;
import java.util.GregorianCalendar;

public class LibFaireDate {

	/**
	 * Each part below ten gets a leading zero, so month 3, day 7 at 9:05 gives the year followed
	 * by "_03_07_09_05".
	 */
	public static String faire() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());

		// GregorianCalendar months start at 0, hence the + 1.
		String sm = "" + (gc.get(GregorianCalendar.MONTH) + 1);
		if (sm.length() < 2)
			sm = "0" + sm;
		String sd = "" + gc.get(GregorianCalendar.DAY_OF_MONTH);
		if (sd.length() < 2)
			sd = "0" + sd;
		String sh = "" + gc.get(GregorianCalendar.HOUR_OF_DAY);
		if (sh.length() < 2)
			sh = "0" + sh;
		String smi = "" + gc.get(GregorianCalendar.MINUTE);
		if (smi.length() < 2)
			smi = "0" + smi;

		String date = gc.get(GregorianCalendar.YEAR) + "_" + sm + "_" + sd + "_" + sh + "_" + smi;

		return date;
	}
	
	/**
	 * Day, month and hour are not zero-padded. The minute is left out when it is zero.
	 */
	public static String faireJMAHMS() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());

		String sd = "" + gc.get(GregorianCalendar.DAY_OF_MONTH);
		String sm = "" + (gc.get(GregorianCalendar.MONTH) + 1);
		String sh = "" + gc.get(GregorianCalendar.HOUR_OF_DAY);
		String smi = gc.get(GregorianCalendar.MINUTE) + " mn";
		if (smi.startsWith("0"))
			smi = "";
		
		// Example: at 14:30 the text ends with "à 14 h 30 mn".
		String date = sd + "-" + sm + "-" + gc.get(GregorianCalendar.YEAR) + " à " + sh + " h "  + smi;

		return date;
	}

	/**
	 * The minute is not padded and is dropped when zero: 14:05 ends with "à 14h5", 14:00 with "à
	 * 14h".
	 */
	public static String faireJMAHM() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());

		String sd = "" + gc.get(GregorianCalendar.DAY_OF_MONTH);
		String sm = "" + (gc.get(GregorianCalendar.MONTH) + 1);
		String sh = "" + gc.get(GregorianCalendar.HOUR_OF_DAY);
		String smi = "" + gc.get(GregorianCalendar.MINUTE);
		if (smi.startsWith("0"))
			smi = "";
		
		String date = sd + "-" + sm + "-" + gc.get(GregorianCalendar.YEAR) + " à " + sh + "h"  + smi;

		return date;
	}
	
}
