/*
 * Integer mode codes and a logs switch; modeAppli selects modeCarte50 and, unlike the codes, can
 * be reassigned.
 */
package carte50.bretagne;

public class A_version {
	public final static int 	logsOn    		= 0;

	public final static int 	modeGLO   		= 1;
	public final static int 	modeCarte50    	= 2;
	public final static int 	modeCarte25   	= 3;
	public final static int 	modeTB    		= 4;

	public static int 			modeAppli 		= modeCarte50;

}
