/*
 * A named list of routes; both fields stay null until set.
 */
package carte50.bretagne;

import java.util.ArrayList;

public class LChemin {

	public String nom = null;
	public ArrayList<Chemin> lchemins = null;

}
