/*
 * Runs the main map screen: it shows a map bitmap centred on a dragged position, the latest GPS
 * fix or a fixed start point, records the walked track to a temporary file, and serves the options
 * menu. onCreate registers the GPS listener and the touch handler and calls init, whose worker
 * thread loads the configuration, map files, GPX traces, notes and the saved track, then sets
 * initOK and draws. GPS updates and touch gestures share the sync monitor and the
 * modificationsEnCours flag, so only one of them rebuilds the map at a time; a caller that finds
 * the flag set drops its event instead of waiting. Every draw goes through afficherCarte, which
 * asks the CarteBitmap for a bitmap and posts it to HandleEvent, and diagnostics pile up through
 * messageErreur.
 */
package carte50.bretagne;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Fields here are written both by the UI thread and by the init worker thread; map rebuilds are
 * serialised only through sync and modificationsEnCours, not by locking the fields themselves.
 */
public class Carte50BretagneActivity extends Activity {

	/**
	 * Fetched in onCreate and kept so that onDestroy can unregister the GPS listener.
	 */
	private LocationManager locationManager;

	/**
	 * Kept as a field because removeUpdates in onDestroy needs the same listener instance that was
	 * registered.
	 */
	private LocationListener ecouteurGps;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Logged through messageErreur, so it goes to the in-memory log shown by the debug dialog
		// and, when enabled, to the trace file.
		messageErreur("modif orientation");
		// Redraws at the current zoom once the map view has been laid out at its new size.
		jpgView2.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Removing the listener first makes it fire once per orientation change; otherwise
				// every later layout pass would rebuild the map.
				v.removeOnLayoutChangeListener(this);
				afficherCarte(0);
			}
		});
	}

	/**
	 * Holds one of the ZOOM constants; init sets it to ZOOM6400, and the drag conversion,
	 * infoTrace and zoomDefaut read it to pick their scale.
	 */
	int zoom;
	/**
	 * modeGLO gives " GLO 1/50 000", modeCarte25 or modeTB give " 1/50 000", and any other value
	 * gives " 1/200 000".
	 */
	String titreEval = (A_version.modeAppli != A_version.modeGLO
			&& A_version.modeAppli != A_version.modeTB
			&& A_version.modeAppli != A_version.modeCarte25 ? " 1/200 000"
			: (A_version.modeAppli == A_version.modeGLO ? " GLO" : "") + " 1/50 000");
	/**
	 * The conditional binds before the +, so modeTB gets "Tro Breizh" with no scale suffix.
	 */
	String titreAppli = A_version.modeAppli == A_version.modeTB ? "Tro Breizh" : "Chemins de Bretagne"
			+ titreEval;
	String version = "Chemins de Bretagne V3.1.5 mai 2017" + titreEval + "\n\n" + '\u00A9' + " J. Dupont"
			+ "\n\n" + '\u00A9' + " Contributeurs de OpenStreetMap" + '\n' + '\u00A9'
			+ " OpenTopoMap (CC-BY-SA)"
			+ "\n\nAttention, les fichiers de cartographie téléchargés avant décembre 2016 ne peuvent plus être utilisés. ";

	final String urlBretagne = "http://cartes.example/gps_bretagne/zmap_v3_1";

	final String dureeEval = "10mn";

	final String messageZoom25 = "Vous utilisez la version d'évaluation de l'application \"Chemins de Bretagne\". Elle"
			+ " permet d'utiliser les cartes au 1/100000 et au 1/25000 pendant une durée limitée à "
			+ dureeEval
			+ " par session. Si vous souhaitez"
			+ " utiliser de manière illimitée les cartes au 1/100000 et au 1/25000, veuillez télécharger"
			+ " l'application complète \"Chemins de Bretagne\"";

	final String messageNew = "Une nouvelle cartographie est disponible (cartes plus lisibles,"
			+ " et cartes au 1/25000 utilisables dans l'application \"Carte 25 Bretagne\")."
			+ " Voir dans le menu \"télécharger cartographie\".";

	/**
	 * Placeholder size used before the map view is laid out: ecranAccueil draws its splash at 300
	 * by 300, and afficherCarte compares screenDX with this value to detect its first draw.
	 */
	final int screenDX0 = 300;

	final int screenDY0 = 300;

	int screenDX = screenDX0;

	int screenDY = screenDY0;

	int grandEcran = 1500;

	// 1/6400000
	final int ZOOM6400 = 1;

	// 1/3200000
	final int ZOOM3200 = 2;

	// 1/1600000
	final int ZOOM1600 = 3;

	// 1/800000
	final int ZOOM800 = 4;

	// 1/400000
	final int ZOOM400 = 5;

	// 1/200000
	final int ZOOM200 = 6;

	// 1/100000
	final int ZOOM100 = 7;

	// 1/50000
	final int ZOOM50 = 8;

	// 1/25000
	final int ZOOM25 = 9;

	// 1/10000
	final int ZOOM10 = 10;

	/**
	 * Levels 11 to 13 lie between ZOOM10 and ZOOM1 in the numbering; a higher number always means
	 * a more detailed scale.
	 */
	final int ZOOM4 = 11;

	final int ZOOM3 = 12;

	final int ZOOM2 = 13;

	// 1 / 1000
	final int ZOOM1 = 14;

	/**
	 * -1 means the evaluation timer has not started; the first call to testZoomValide stores the
	 * current time here.
	 */
	long debutAutorisationCarte25 = -1;

	/**
	 * 10 * 60 * 1000 = 600,000 ms, the same span that dureeEval announces in messageZoom25.
	 */
	int dureeAutorisationCarte25 = 10 * 60 * 1000; // 10mn

	String ficConfig = "config.txt";

	/**
	 * Keys of the config Hashtable loaded by Config.init and written back by Config.enregistrer.
	 */
	final String keyFicConfigRepBase = "repBase";

	final String keyFicConfigCarto50 = "ficCarto50";

	final String keyFicConfigCarto200 = "ficCarto200";

	final String keyZoomDefaut = "zoom";

	final String keyTailleAffichage = "tailleAffichage";

	final String keyUrlCarto = "urlCarto";

	final String repBase = "/sdcard/CarteBretagne";
	String carto200 = repBase + "/cartes/" + A_chemins.carto200 + ".zmap";

	String carto50 = repBase + "/cartes/" + A_chemins.carto50 + ".zmap";

	String repCartes = "cartes";

	String repGpx = "gpx";

	String repNotes = "notes";

	/**
	 * Empty, so paths built as base + "/" + repTmp + "/" + file resolve to the temporary trace
	 * directly inside the base directory.
	 */
	String repTmp = "";

	String ficTmpTrace = "tmp_trace.txt";

	String ficTraceExecution = "exec.txt";

	/**
	 * Turned on by init only when exec.txt already exists in the base directory; init then
	 * truncates that file so each run starts a fresh trace.
	 */
	boolean traceExecutionDansFichier = false;

	int zoomDefaut = ZOOM6400;

	int tailleAffichageDefaut = 1;

	/**
	 * Range 1 to 5, kept by the pinch clamp in the touch handler and by the choices of
	 * reglageAffichage; drag offsets are divided by it.
	 */
	int tailleAffichage = tailleAffichageDefaut; // 1 - 5

	/**
	 * Set by the init thread only after every list is created and the view has a width; the GPS
	 * callback, locationChanged and the zoom menu entries do nothing useful until then.
	 */
	boolean initOK = false;

	String nomTraceCourante = null;

	Hashtable<String, String> config = null;

	boolean telechargementEnCours = false;

	long countTelechargement = -1;

	long totalTelechargement = -1;

	String messageHautGauche = null;

	/**
	 * Flat table of 8 strings per map in the order given by the listeCartesPos fields, so entry i
	 * of map n is at index n * listeCartesNbElem + i; the five maps give 40 strings.
	 */
	public String[] listeCartes = { "Côtes d'Armor (juin 2016)", "cotes_d_armor", "-3.758", "48.986",
			"-1.613", "47.850", "0", "3", "Finistère (juin 2016)", "finistere", "-5.259", "48.844",
			"-3.114", "47.566", "0", "3", "Ille-et-Vilaine (juin 2016)", "ille_et_vilaine",
			"-2.256", "48.844", "-0.755", "47.424", "0", "3", "Loire-Atlantique (juin 2016)",
			"loire_atlantique", "-2.685", "47.850", "-0.755", "46.714", "0", "3",
			"Morbihan (juin 2016)", "morbihan", "-3.972", "48.418", "-1.398", "47.140", "0", "4" };

	int listeCartesPosNom = 0;

	int listeCartesPosFic = 1;

	int listeCartesPosMinLon = 2;

	int listeCartesPosMinLat = 3;

	int listeCartesPosMaxLon = 4;

	int listeCartesPosMaxLat = 5;

	int listeCartesPosCharge = 6;

	int listeCartesPosNbFic = 7;

	/**
	 * Stride of listeCartes; it must equal the number of listeCartesPos fields.
	 */
	int listeCartesNbElem = 8;

	public ArrayList<NoteGroupe> lNoteGroupe = null;

	Integer groupeNotesCourant = null;

	public ArrayList<TraceGpx> ltracesTopo = null;

	public ArrayList<TraceGpx> ltracesGpx = null;

	/**
	 * Recorded track; created by init, grown by locationChanged, and replaced with an empty list
	 * by effacerTraceCourante and by testZoomValide when the evaluation time is over.
	 */
	ArrayList<PositionGps> lposGps = null;

	PositionGps positionGpsCourante = null;

	/**
	 * Centre used when there is neither a drag position nor a GPS fix (longitude -3.13, latitude
	 * 48.19).
	 */
	PositionGps positionGpsInitiale = new PositionGps(-3.13, 48.19);

	/**
	 * When non-null, this overrides GPS centring; locationChanged clears it 30 s after the last
	 * drag, and activerPositionnementGps clears it at once.
	 */
	PositionGps positionGpsDrag = null;

	/**
	 * Toggled by the GLO menu entry; when true, locationChanged records moves from 0.001 instead
	 * of only above 0.020.
	 */
	boolean precision1m = false;

	CarteBitmap cb = null;

	ImageView jpgView2 = null;

	Carte50BretagneActivity moi = null;

	/**
	 * Monitor guarding modificationsEnCours; it is held only to test and set the flag, never while
	 * the map is drawn.
	 */
	Object sync = new Object();

	/**
	 * True while a touch event or a GPS update is rebuilding the map; the other caller returns
	 * early instead of queueing.
	 */
	boolean modificationsEnCours = false;

	final String cmdSynchroZoomPCarte = "cmdSynchroZoomPCarte";

	final String cmdSynchroZoomMCarte = "cmdSynchroZoomMCarte";

	final String cmdActiverPositionnementGps = "cmdActiverPositionnementGps";

	final String cmdSynchroEffacerTraceCourante = "cmdSynchroEffacerTraceCourante";

	final String cmdSynchroZoomDefaut = "cmdSynchroZoomDefaut";

	final String cmdSynchroEnregistrerTraceCourante = "cmdSynchroEnregistrerTraceCourante";

	String fichierEnregistrementTrace = "";

	String err = "";

	BluetoothSocket bluetoothSocket = null;

	/**
	 * Only cleared by the GLO disconnect entry and by onDestroy; onDestroy also closes the socket.
	 */
	boolean bluetoothSocketUsed = false;

	final int modeMOVE = 1;

	final int modeSCALE = 2;

	/**
	 * 0 means no gesture yet, modeMOVE a one-finger drag and modeSCALE a two-finger pinch; a pinch
	 * once detected stays a pinch until ACTION_UP.
	 */
	int modeTouch = 0;

	/**
	 * pos1d and pos1u are the first pointer's start and latest positions, pos2d and pos2u the
	 * second pointer's; -1 marks unset.
	 */
	float pos1dX = -1;

	float pos1dY = -1;

	float pos1uX = -1;

	float pos1uY = -1;

	float pos2dX = -1;

	float pos2dY = -1;

	float pos2uX = -1;

	float pos2uY = -1;

	/**
	 * Armed by the first back press and disarmed by a delayed task after 3 seconds.
	 */
	private Boolean exit = false;

	@Override
	public void onBackPressed() {
		if (exit) {
			// A second press within the 3-second window ends the whole process rather than just
			// finishing the activity.
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			Toast.makeText(this, "Pour sortir, appuyer une seconde fois "
					+ "sur le bouton retour avant 3 secondes", Toast.LENGTH_SHORT).show();
			exit = true;
			// The handler runs on the UI thread, so resetting exit needs no locking against
			// onBackPressed.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exit = false;
				}
			}, 3000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_carte50_bretagne);

		jpgView2 = (ImageView) findViewById(R.id.jpgview);

		moi = this;

		// Started before ecranAccueil, which posts its splash bitmap as a HandleEvent event.
		HandleEvent.start(this);

		ecranAccueil("Initialisation en cours");

		// Config, CarteBitmap and Telecharger reach this activity through these static fields, so
		// they are set before init starts its worker thread.
		Config.appli = this;

		cb = new CarteBitmap();

		CarteBitmap.appli = this;

		Telecharger.appli = this;

		// Loaded here so the table exists for the menu handlers at once; the init thread loads it
		// again.
		config = Config.init(getFilesDir() + ficConfig);

		// init returns at once; its thread sets initOK when loading is done.
		init();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// utilisation du GPS
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				ecouteurGps = new LocationListener() {
					PositionGps posTest = null;

					int count = 0;

					public void onLocationChanged(Location location) {
						// Fixes that arrive before init has finished are dropped, so
						// locationChanged never sees lposGps still null.
						if (initOK) {

							double lon = location.getLongitude();

							double lat = location.getLatitude();

							// The time stamp is the device clock at arrival, not the fix's own
							// time; locationChanged compares these stamps.
							positionGpsCourante = new PositionGps(lon, lat, new Date().getTime());

							locationChanged();
						}
					}

					public void onStatusChanged(String s, int i, Bundle b) {
					}

					public void onProviderDisabled(String s) {
						alert("GPS interne désactivé");
					}

					public void onProviderEnabled(String s) {
						alert("GPS interne activé");
					}
				});

		jpgView2.setOnTouchListener(new View.OnTouchListener() {

			// Resets the gesture state; called on ACTION_DOWN and after each ACTION_UP.
			public void initMouseDrag() {
				modeTouch = 0;
				pos1dX = -1;
				pos1dY = -1;
				pos1uX = -1;
				pos1uY = -1;
				pos2dX = -1;
				pos2dY = -1;
				pos2uX = -1;
				pos2uY = -1;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch event that arrives while a map rebuild is running is consumed and
				// ignored, so a gesture can lose its ACTION_DOWN or ACTION_MOVE steps.
				synchronized (sync) {
					if (modificationsEnCours) {
						return true;
					} else {
						modificationsEnCours = true;
					}
				}

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					initMouseDrag();

					break;

				case MotionEvent.ACTION_MOVE:

					// As soon as a second finger shows up, both start and latest positions are
					// captured, even in the middle of a one-finger drag.
					if (modeTouch != modeSCALE && event.getPointerCount() == 2) {
						modeTouch = modeSCALE;
						pos1dX = event.getX(0);
						pos1dY = event.getY(0);
						pos1uX = event.getX(0);
						pos1uY = event.getY(0);
						pos2dX = event.getX(1);
						pos2dY = event.getY(1);
						pos2uX = event.getX(1);
						pos2uY = event.getY(1);
					} else if (modeTouch == 0 && event.getPointerCount() == 1) {
						modeTouch = modeMOVE;
						pos1dX = event.getX();
						pos1dY = event.getY();
						pos1uX = event.getX();
						pos1uY = event.getY();
					} else if (modeTouch == modeSCALE && event.getPointerCount() == 2) {
						pos1uX = event.getX(0);
						pos1uY = event.getY(0);
						pos2uX = event.getX(1);
						pos2uY = event.getY(1);
					} else if (modeTouch == modeMOVE) {
						pos1uX = event.getX();
						pos1uY = event.getY();
					}

					break;

				case MotionEvent.ACTION_UP:

					if (modeTouch == modeSCALE) {
						// Squared distances are enough here because only the order of the start
						// and end spreads matters.
						float dist1 = (pos1dX - pos2dX) * (pos1dX - pos2dX)
								+ (pos1dY - pos2dY) * (pos1dY - pos2dY);
						float dist2 = (pos1uX - pos2uX) * (pos1uX - pos2uX)
								+ (pos1uY - pos2uY) * (pos1uY - pos2uY);
						// Each pinch changes the size by exactly one step, whatever its amplitude:
						// spreading the fingers enlarges the map, closing them shrinks it.
						if (dist2 > dist1) {
							tailleAffichage++;
						} else if (dist2 < dist1) {
							tailleAffichage--;
						}
						if (tailleAffichage < 1) {
							tailleAffichage = 1;
						}
						if (tailleAffichage > 5) {
							tailleAffichage = 5;
						}
						afficherCarte(0);
					}

					else if (modeTouch == modeMOVE) {

						double deplX = pos1uX - pos1dX;
						double deplY = pos1uY - pos1dY;
						// Moves shorter than about 7 pixels (squared distance under 50) are taken
						// as taps and leave the map alone.
						if (deplX * deplX + deplY * deplY < 50) {
							// mouvement trop faible : ignoré
							break;
						} else {

							try {

								// conversion du déplacement en pixels en degrés selon le zoom
								if (zoom == ZOOM6400) {
									// Degrees per pixel at the widest scale; each other level
									// divides by its own factor. Example at ZOOM50 with a
									// 100-pixel drag: 0.012896 * 100 / 100 = 0.012896 degrees of
									// longitude, then divided by tailleAffichage.
									deplX = 0.012896 * deplX;
									deplY = 0.00895 * deplY;
								} else if (zoom == ZOOM1600) {
									deplX = 0.012896 * deplX / 2;
									deplY = 0.00895 * deplY / 2;
								} else if (zoom == ZOOM800) {
									deplX = 0.012896 * deplX / 4;
									deplY = 0.00895 * deplY / 4;
								} else if (zoom == ZOOM400) {
									deplX = 0.012896 * deplX / 12;
									deplY = 0.00895 * deplY / 12;
								} else if (zoom == ZOOM200) {
									deplX = 0.012896 * deplX / 20;
									deplY = 0.00895 * deplY / 20;
								} else if (zoom == ZOOM100) {
									deplX = 0.012896 * deplX / 50;
									deplY = 0.00895 * deplY / 50;
								} else if (zoom == ZOOM50) {
									deplX = 0.012896 * deplX / 100;
									deplY = 0.00895 * deplY / 100;
								} else if (zoom == ZOOM25) {
									deplX = 0.012896 * deplX / 250;
									deplY = 0.00895 * deplY / 250;
								} else if (zoom == ZOOM10) {
									deplX = 0.012896 * deplX / 25;
									deplY = 0.00895 * deplY / 25;
								}

								else if (zoom == ZOOM4) {
									deplX = 0.012896 * deplX / 25;
									deplY = 0.00895 * deplY / 25;
								}

								else if (zoom == ZOOM3) {
									deplX = 0.012896 * deplX / 50;
									deplY = 0.00895 * deplY / 50;
								}

								else if (zoom == ZOOM2) {
									deplX = 0.012896 * deplX / 250;
									deplY = 0.00895 * deplY / 250;
								}

								else if (zoom == ZOOM1) {
									deplX = 0.012896 * deplX / 3000;
									deplY = 0.00895 * deplY / 3000;
								}

								else {
									deplX = 0.012896 * deplX / 500;
									deplY = 0.00895 * deplY / 500;
								}

								// Larger display sizes show fewer degrees per pixel, so the same
								// finger movement moves the centre less.
								deplX = deplX / tailleAffichage;

								deplY = deplY / tailleAffichage;

								// The first drag starts from whatever the map was centred on: the
								// latest fix, or the initial position when there is none.
								if (positionGpsDrag == null && positionGpsCourante != null) {
									positionGpsDrag = new PositionGps(positionGpsCourante.lon,
											positionGpsCourante.lat, new Date().getTime());
								} else if (positionGpsDrag == null && positionGpsCourante == null) {
									positionGpsDrag = new PositionGps(positionGpsInitiale.lon,
											positionGpsInitiale.lat, new Date().getTime());
								}

								if (positionGpsDrag != null) {
									// Longitude goes against the drag so the map follows the
									// finger; latitude goes with it because screen y grows
									// downward.
									positionGpsDrag.lon -= deplX;
									positionGpsDrag.lat += deplY;
									// Updating the time restarts the 30-second span after which
									// locationChanged hands centring back to GPS.
									positionGpsDrag.time = new Date().getTime();
								}

								afficherCarte(0, positionGpsDrag);

							} catch (Exception e) {
								messageErreur("Erreur onTouch ACTION_UP: " + e.getMessage());
							}
						}
					}
					initMouseDrag();

					break;
				default:
					break;
				}

				// Always reached after the switch, including after the early break for short
				// drags, so the flag is released.
				synchronized (sync) {
					modificationsEnCours = false;
					sync.notifyAll();
				}
				return true;
			}
		});
	}

	public void onTaskCompleted() {
	}

	/**
	 * Stops the GPS updates. Close errors are ignored, and the socket fields end up cleared either
	 * way.
	 */
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(ecouteurGps);
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
				bluetoothSocket = null;
			} catch (Exception e) {
			}
		}
		bluetoothSocket = null;
		bluetoothSocketUsed = false;

	}

	/**
	 * 0 until the first call; then the time of the last update that passed the 2-second throttle.
	 */
	long locationChangedTime = 0;

	public void locationChanged() {

		// The first call only starts the clock, and since the difference is then 0 it returns
		// below; the first fix is never processed by itself.
		if (locationChangedTime == 0) {
			locationChangedTime = new Date().getTime();
		}

		// Updates closer than 2000 ms to the last accepted one are skipped. Example: accepted at
		// t=10,000, the next call at t=11,500 returns, one at t=12,100 goes on.
		if (new Date().getTime() - locationChangedTime < 2000) {
			return;
		}

		// The clock restarts before the busy check, so an update dropped because a touch is
		// running still counts as accepted.
		locationChangedTime = new Date().getTime();

		if (initOK) {

			synchronized (sync) {
				if (modificationsEnCours) {
					return;
				} else {
					modificationsEnCours = true;
				}
			}

			try {

				if (positionGpsCourante != null) {

					// Seeds an empty track with the current fix; its time difference is then 0, so
					// the same fix is not added twice.
					if (lposGps.size() == 0) {
						lposGps.add(positionGpsCourante);
					}

					// Only a fix more than 2 s newer than the last recorded point can be added.
					if (positionGpsCourante.time - lposGps.get(lposGps.size() - 1).time > 2000) {
						if (positionGpsDrag != null && new Date().getTime() - positionGpsDrag.time > 30 * 1000) {
							positionGpsDrag = null;
						}
						double dist = LibCalculerDistance.entre2pos(positionGpsCourante,
								lposGps.get(lposGps.size() - 1));
						// The distance is in the unit infoTrace reports as kilometres, so 0.020 is
						// 20 m; with precision1m, moves of 1 m to 20 m are recorded too.
						if (dist > 0.020) {
							lposGps.add(positionGpsCourante);
							// Each recorded point is also appended to the temporary trace file,
							// which init reads back on the next start.
							PositionGps
									.enregistrer(
											config.get(keyFicConfigRepBase) + "/" + repTmp + "/"
													+ ficTmpTrace,
											positionGpsCourante);
							messageErreur(PositionGps.err);
						} else if ((dist >= 0.001) && precision1m) {
							lposGps.add(positionGpsCourante);
							PositionGps
									.enregistrer(
											config.get(keyFicConfigRepBase) + "/" + repTmp + "/"
													+ ficTmpTrace,
											positionGpsCourante);
							messageErreur(PositionGps.err);
						}
					}
				}

				// Same centre priority as afficherCarte(int): drag position, then latest fix, then
				// initial position.
				if (positionGpsDrag != null) {
					afficherCarte(0, positionGpsDrag);
				} else if (positionGpsCourante != null) {
					afficherCarte(0, positionGpsCourante);
				} else {
					afficherCarte(0, positionGpsInitiale);
				}

			} catch (Exception e) {
				messageErreur("Erreur onLocationChanged: " + e.getMessage());
			}

			// Released after the try and its catch, so a failed draw does not leave the touch
			// handler locked out.
			synchronized (sync) {
				modificationsEnCours = false;
				sync.notifyAll();
			}
		}
	}

	/**
	 * Added only in GLO mode by onCreateOptionsMenu and handled in onOptionsItemSelected.
	 */
	final int menuConnexionGLO = 10000;

	final int menuDeconnexionGLO = 10001;

	final int menuPrecision1m = 10002;

	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.carte50_bretagne, menu);

		if (A_version.modeAppli == A_version.modeGLO) {
			menu.add(Menu.NONE, this.menuConnexionGLO, Menu.NONE, "   Connexion GLO");
			menu.add(Menu.NONE, this.menuDeconnexionGLO, Menu.NONE, "   Déconnexion GLO");
			menu.add(Menu.NONE, this.menuPrecision1m, Menu.NONE, "   Précision 1m");
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// These menu ids are constant fields, which lets them stand as case labels next to the
		// resource ids.
		case menuConnexionGLO:

			Bluetooth b = new Bluetooth(this);

			b.init();

			break;

		case menuDeconnexionGLO:

			// Only clears the flag; the socket stays open until onDestroy.
			bluetoothSocketUsed = false;

			break;

		case menuPrecision1m:
			if (precision1m) {
				precision1m = false;
				alert("Nouvelle précision : 30m");
			} else {
				precision1m = true;
				alert("Nouvelle précision : 1m");
			}
			break;

		case R.id.note:

			afficherNoteCourante();

			break;

		// The checks run in order: not initialised, download running, 1/50,000 blocked in mode 2,
		// 1/50,000 maps missing, then no maps at all from ZOOM1600; only if all pass is the map
		// redrawn one step closer.
		case R.id.zoomP:
			if (!initOK) {
				alert("La phase d'initialisation n'est pas terminée");
			} else if (telechargementEnCours) {
				alert("zoom impossible pendant un téléchargement");
			} else if (zoom == ZOOM200 && A_version.modeAppli == 2) {
				alert("Cette application ne permet pas d'utiliser la cartographie au 1/50 000. Veuillez installer l'application \"Chemins de Bretagne 1/50 000\"");
			} else if (zoom == ZOOM200 && cb.cartes50.lcartes.size() == 0
					&& A_version.modeAppli != 2) {
				alert("Vous ne pouvez pas zoomer parce que vous n'avez pas téléchargé la cartographie au 1/50 000(voir dans le menu \"Télécharger la cartographie\")");
			} else if (zoom == ZOOM1600 && cb.cartes200.lcartes.size() == 0
					&& cb.cartes50.lcartes.size() == 0) {
				alert("Vous ne pouvez pas zoomer parce que vous n'avez pas téléchargé la cartographie (voir dans le menu \"Télécharger la cartographie\")");
			} else {
				try {
					afficherCarte(1);
				} catch (Exception e) {
					messageErreur("Erreur zoomPCarte : " + e.getMessage());
				}
			}

			break;

		case R.id.zoomM:
			if (!initOK) {
				alert("La phase d'initialisation n'est pas terminée");
			} else if (telechargementEnCours) {
				alert("zoom impossible pendant un téléchargement");
			} else {
				try {
					// Zooming out needs no map-file check; only initialisation and a running
					// download stop it.
					afficherCarte(-1);
				} catch (Exception e) {
					messageErreur("Erreur zoomMCarte : " + e.getMessage());
				}
			}

			break;

		case R.id.infos:
			infoTrace();
			break;

		case R.id.activerPositionnementGps:
			activerPositionnementGps();
			break;

		case R.id.effacerTraceCourante:

			new AlertDialog.Builder(this)
					.setMessage("Voulez-vous effacer la trace courante ?").setCancelable(false)
					.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							effacerTraceCourante();
						}
					}).setNegativeButton("Non", null).show();

			break;

		case R.id.enregistrerTraceCourante:

			enregistrerTraceCourante0();

			break;

		case R.id.chargerChemin:

			selectionnerChemin();

			break;

		case R.id.affichageCarte:

			reglageAffichage();

			break;

		case R.id.repDefaut:

			repDefaut();

			break;

		case R.id.telechargerCarto200:

			if (telechargementEnCours) {
				alert("Veuillez attendre la fin du téléchargement en cours");
			} else {

				new AlertDialog.Builder(this)
						.setMessage("Voulez-vous télécharger la cartographie au 1/200 000 ?")
						.setCancelable(false)
						.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								telechargerCarte("200");
							}
						}).setNegativeButton("Non", null).show();

			}
			break;

		case R.id.telechargerCarto50:

			if (telechargementEnCours) {
				alert("Veuillez attendre la fin du téléchargement en cours");
			} else if (A_version.modeAppli == 2) {
				alert("Cette application ne permet pas de charger la cartographie au 1/50 000. Veuillez utiliser l'application \"Chemins de Bretagne 1/50 000\"");
			} else {

				new AlertDialog.Builder(this)
						.setMessage("Voulez-vous télécharger la cartographie au 1/50 000 ?")
						.setCancelable(false)
						.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								telechargerCarte("50");
							}
						}).setNegativeButton("Non", null).show();

			}
			break;

		case R.id.infoCarto:

			String mess = "";

			// FindFile.find may return several paths; the message names one file, or lists them
			// all when there are duplicates.
			ArrayList<String> lcarto200 = FindFile.find(A_chemins.carto200 + ".zmap");
			if (lcarto200.size() == 0) {
				mess += "La cartographie au 1/200 000 n'a pas été téléchargée (voir dans le menu"
						+ " pour effectuer le téléchargement)\n";
			} else if (lcarto200.size() == 1) {
				mess += "La cartographie au 1/200 000 a été téléchargée (" + lcarto200.get(0) + ")\n";
			} else {
				mess += "Vous avez plusieurs fichiers contenant la cartographie au 1/200 000 :\n";
				for (String s : lcarto200) {
					mess += s + "\n";
				}
			}
			mess += "\n";
			ArrayList<String> lcarto50 = FindFile.find(A_chemins.carto50 + ".zmap");
			if (lcarto50.size() == 0) {
				mess += "La cartographie au 1/50 000 n'a pas été téléchargée (voir dans le menu"
						+ " pour effectuer le téléchargement)\n";
			} else if (lcarto50.size() == 1) {
				mess += "La cartographie au 1/50 000 a été téléchargée (" + lcarto50.get(0) + ")\n";
			} else {
				mess += "Vous avez plusieurs fichiers contenant la cartographie au 1/50 000 :\n";
				for (String s : lcarto50) {
					mess += s + "\n";
				}
			}

			if (lcarto200.size() > 0 || lcarto50.size() > 0) {
				mess += "\nRemarque : les fichiers de cartographie peuvent être déplacés dans la mesure où leurs"
						+ " noms ne changent pas. L'application doit pouvoir les retrouver automatiquement.\n";
			}

			alert(mess);

			break;

		case R.id.infoTelechargement:

			// Telecharger.err is null when no download has reported anything; totalTelechargement
			// stays 0 from telechargerCarte until a size is known, so 0 is reported as the
			// post-download step.
			if (Telecharger.err == null) {
				alert("Pas de téléchargement en cours");
			} else if (totalTelechargement > 0) {
				alert(Telecharger.err);
			} else {
				alert("Les opération de post téléchargement sont en cours, ceci peut prendre plusieurs minutes");
			}

			break;

		case R.id.aide:

			aide();

			break;

		case R.id.version:

			alert(version);

			break;

		case R.id.messagesErreurs:

			afficherMessagesErreurs();

			break;

		default:
			break;
		}
		return true;
	}

	public void init() {

		// Loading runs off the UI thread; UI changes from here go through runOnUiThread or
		// HandleEvent.
		Thread th = new Thread() {
			public void run() {

				try {

					// Tracing to file is enabled only when exec.txt already exists; opening it
					// without append empties it.
					if (new File(config.get(keyFicConfigRepBase) + "/" + ficTraceExecution)
							.exists()) {
						new FileOutputStream(config.get(keyFicConfigRepBase) + "/"
								+ ficTraceExecution).close();
						traceExecutionDansFichier = true;
					}
					messageErreur("Démarrage le " + LibFaireDate.faireJMAHM());
					messageErreur("Version Android = " + Build.VERSION.RELEASE);
					messageErreur("");

					config = Config.init(getFilesDir() + ficConfig);

					messageErreur(Config.err);

					// Creates the base directory and its cartes, gpx and temporary subdirectories
					// if they are absent.
					if (!new File(config.get(keyFicConfigRepBase)).isDirectory()) {
						new File(config.get(keyFicConfigRepBase)).mkdirs();
					}

					if (!new File(config.get(keyFicConfigRepBase) + "/" + repCartes)
							.isDirectory()) {
						new File(config.get(keyFicConfigRepBase) + "/" + repCartes).mkdir();
					}

					if (!new File(config.get(keyFicConfigRepBase) + "/" + repGpx).isDirectory()) {
						new File(config.get(keyFicConfigRepBase) + "/" + repGpx).mkdir();
					}

					if (!new File(config.get(keyFicConfigRepBase) + "/" + repTmp).isDirectory()) {
						new File(config.get(keyFicConfigRepBase) + "/" + repTmp).mkdir();
					}

					// Every start opens at the widest scale; the keyZoomDefaut value written by
					// zoomDefaut is not read here.
					zoom = ZOOM6400;

					// Throws if the stored value is not a number, which ends the whole init
					// through the catch below, leaving initOK false.
					tailleAffichage = Integer.parseInt(config.get(keyTailleAffichage));

					messageErreur("taille Affichage = " + tailleAffichage);

					runOnUiThread(new Runnable() {
						public void run() {
							setTitle(titreAppli);
						}
					});

					// The two widest levels come from the app's assets, so they are available
					// without any download.
					cb.cartes6400.lcartes = Carte.listerAssets(moi, "cartes6400");

					messageErreur(Carte.err);

					cb.cartes1600.lcartes = Carte.listerAssets(moi,
							"cartes1600");

					messageErreur(Carte.err);

					if (A_version.modeAppli == A_version.modeGLO) {
						cb.cartes1.lcartes = Carte.listerAssets(moi, "cartes1");
						messageErreur(Carte.err);
					}

					// A stored path is tried first; otherwise FindFile searches by name, and the
					// path found is saved so the next start loads it directly.
					if (new File(config.get(keyFicConfigCarto200)).exists()) {
						messageErreur("Chargement " + A_chemins.carto200 + ".zmap");

						// 1/200,000 files above 50,000,000 bytes are logged as failed and not
						// loaded; the 1/50,000 branch below has no such limit.
						if (new File(config.get(keyFicConfigCarto200)).length() > 50 * 1000 * 1000) {
							messageErreur("Echec chargement");
						} else {
							CarteGroupe.init(cb, config.get(keyFicConfigCarto200));
							messageErreur(CarteGroupe.err);
						}
					} else {
						messageErreur("Recherche de " + A_chemins.carto200 + ".zmap");
						ArrayList<String> lcarto200 = FindFile.find(A_chemins.carto200 + ".zmap");
						if (lcarto200.size() > 0) {
							messageErreur("trouve = " + lcarto200.get(0));
							if (new File(lcarto200.get(0)).length() > 50 * 1000 * 1000) {
								messageErreur("Echec chargement");
							} else {
								config.put(keyFicConfigCarto200, lcarto200.get(0));
								Config.enregistrer(config, getFilesDir() + ficConfig);
								messageErreur(A_chemins.carto200
										+ " enregistré dans la configuration de démarrage");
								CarteGroupe.init(cb, lcarto200.get(0));
								messageErreur(CarteGroupe.err);
							}
						}
					}

					// The 1/50,000 file is loaded only in Carte25 and GLO modes.
					if (A_version.modeAppli == A_version.modeCarte25 || A_version.modeAppli == A_version.modeGLO) {
						if (new File(config.get(keyFicConfigCarto50)).exists()) {
							messageErreur("Chargement " + A_chemins.carto50 + ".zmap");
							CarteGroupe.init(cb, config.get(keyFicConfigCarto50));
							messageErreur(CarteGroupe.err);
						} else {
							messageErreur("Recherche de " + A_chemins.carto50 + ".zmap");
							ArrayList<String> lcarto50 = FindFile.find(A_chemins.carto50 + ".zmap");
							if (lcarto50.size() > 0) {
								messageErreur("trouve = " + lcarto50.get(0));
								config.put(keyFicConfigCarto50, lcarto50.get(0));
								Config.enregistrer(config, getFilesDir() + ficConfig);
								messageErreur(A_chemins.carto50
										+ " enregistré dans la configuration de démarrage");
								CarteGroupe.init(cb, lcarto50.get(0));
								messageErreur(CarteGroupe.err);
							}
						}
					}

					// In GLO mode an extra map file, if found, is added to the same CarteBitmap.
					if (A_version.modeAppli == A_version.modeGLO) {
						String fic = "ign_bretagne.zmap";
						messageErreur("Recherche de " + fic);
						ArrayList<String> lcarto = FindFile.find(fic);
						if (lcarto.size() > 0) {
							messageErreur("trouve = " + lcarto.get(0));
							CarteGroupe.init(cb, lcarto.get(0));
							messageErreur(CarteGroupe.err);
						}
					}

					messageErreur("Nombre de cartes 1/6 400 000 : " + cb.cartes6400.lcartes.size());
					messageErreur("Nombre de cartes 1/1600000 : " + cb.cartes1600.lcartes.size());
					messageErreur("Nombre de cartes 1/800000 : " + cb.cartes800.lcartes.size());
					messageErreur("Nombre de cartes 1/400000 : " + cb.cartes400.lcartes.size());
					messageErreur("Nombre de cartes 1/200000 : " + cb.cartes200.lcartes.size());
					messageErreur("Nombre de cartes 1/100000 : " + cb.cartes100.lcartes.size());
					messageErreur("Nombre de cartes 1/50000 : " + cb.cartes50.lcartes.size());
					messageErreur("Nombre de cartes 1/25000 : " + cb.cartes25.lcartes.size());
					messageErreur("Nombre de cartes 1/10000 : " + cb.cartes10.lcartes.size());
					messageErreur("Nombre de cartes 4 : " + cb.cartes4.lcartes.size());
					messageErreur("Nombre de cartes 3 : " + cb.cartes3.lcartes.size());
					messageErreur("Nombre de cartes 2 : " + cb.cartes2.lcartes.size());
					messageErreur("Nombre de cartes 1 : " + cb.cartes1.lcartes.size());

					Chemin.moi = moi;

					ltracesTopo = new ArrayList<TraceGpx>();

					ltracesGpx = new ArrayList<TraceGpx>();

					if (!new File(config.get(keyFicConfigRepBase) + "/" + repGpx).isDirectory()) {
						messageErreur("Chargement gpx : le répertoire n'existe pas : "
								+ config.get(keyFicConfigRepBase) + "/" + repGpx);
					} else {
						String[] lst = new File(config.get(keyFicConfigRepBase) + "/" + repGpx)
								.list();
						for (int i = 0; i < lst.length; i++) {
							// Only files ending in .gpx or .gpx.txt are read; all their traces are
							// merged into ltracesGpx.
							if (lst[i].endsWith(".gpx") || lst[i].endsWith(".gpx.txt")) {
								messageErreur("Chargement gpx : " + lst[i]);
								ArrayList<TraceGpx> lt = TraceGpx
										.chargerFichierGpx(config
												.get(keyFicConfigRepBase)
												+ "/"
												+ repGpx
												+ "/" + lst[i]);
								messageErreur(TraceGpx.err);
								for (TraceGpx t : lt) {
									ltracesGpx.add(t);
								}
							}
						}
					}

					if (new File(config.get(keyFicConfigRepBase) + "/notes").isDirectory()) {
						String[] lstnotes = new File(config.get(keyFicConfigRepBase) + "/notes")
								.list();
						// Each notes file replaces lNoteGroupe, so only the last one listed stays
						// loaded.
						for (String s : lstnotes) {
							lNoteGroupe = Chemin.chargerNotes(config.get(keyFicConfigRepBase)
									+ "/notes/" + s);
						}
					}

					lposGps = new ArrayList<PositionGps>();

					if (!new File(config.get(keyFicConfigRepBase) + "/" + repTmp + "/"
							+ ficTmpTrace).isFile()) {
						messageErreur("Chargement trace courante : le fichier n'existe pas : "
								+ config.get(keyFicConfigRepBase) + "/" + repTmp + "/"
								+ ficTmpTrace);
					} else {

						ArrayList<TraceGpx> lt = TraceGpx
								.chargerFichierGpx(config
										.get(keyFicConfigRepBase)
										+ "/"
										+ repTmp
										+ "/"
										+ ficTmpTrace);

						// Only the first trace of the temporary file is used to restore the
						// recorded track.
						if (lt.size() > 0) {
							for (int i = 0; i < lt.get(0).lpos.size(); i++) {
								lposGps.add(lt.get(0).lpos.get(i));
							}
						}
					}

					A_chemins.initListeChemins();

					// The first draw needs the map view's size, known once it is laid out.
					while (jpgView2.getWidth() == 0) {
						Thread.sleep(100);
					}

					// Set only after lposGps, the trace lists and the view size exist, since the
					// GPS callback and the menu rely on them once initOK is true.
					initOK = true;

					afficherCarte(0);

				} catch (Exception e) {
					messageErreur("Erreur Init : " + e.getMessage());
				}

				messageErreur("Fin Init");

				messageErreur("modificationsEnCours = " + modificationsEnCours);
			}
		};
		th.start();
	}

	/**
	 * Picks the centre, drag position first, then latest fix, then the initial position, and
	 * forwards the zoom step.
	 */
	public void afficherCarte(int incrzoom) {
		if (positionGpsDrag != null) {
			afficherCarte(incrzoom, positionGpsDrag);
		} else if (positionGpsCourante != null) {
			afficherCarte(incrzoom, positionGpsCourante);
		} else {
			afficherCarte(incrzoom, positionGpsInitiale);
		}
	}

	/**
	 * The zoom parameter is a step (-1, 0 or +1 from the callers here) and hides the zoom field
	 * inside this method.
	 */
	public void afficherCarte(int zoom, PositionGps pos) {

		try {

			if (pos != null && cb != null) {

				// screenDX0 is the initial value of screenDX, so the view size is logged only on the
				// first draw. It is re-read on every call so that orientation changes are picked
				// up.
				if (screenDX == screenDX0) {
					screenDX = jpgView2.getWidth();
					screenDY = jpgView2.getHeight();
					messageErreur("Largeur écran = " + screenDX);
					messageErreur("Hauteur écran = " + screenDY);
				} else {
					this.screenDX = jpgView2.getWidth();
					this.screenDY = jpgView2.getHeight();
				}

				// CarteBitmap.creerCarte builds the bitmap for the current view size; a null
				// result posts nothing.
				Bitmap b = this.cb.creerCarte(this.screenDX, this.screenDY, zoom, pos);

				// Bitmaps built before init has finished are dropped, so the splash screen stays
				// until the first full draw.
				if (b != null && initOK) {
					HandleEvent.add(new Event("bitmap", null, null, b));
				}
			}
		} catch (Exception e) {
			messageErreur("Erreur afficherCarte : " + e.getMessage());

		}

		// CarteBitmap.err is logged after every call, whether the draw worked or not.
		messageErreur(CarteBitmap.err);
	}

	void afficherNoteCourante() {

		View textEntryView = LayoutInflater.from(this).inflate(R.layout.affichage_notes, null);

		EditText notes1 = (EditText) textEntryView.findViewById(R.id.notes1);
		EditText notes2 = (EditText) textEntryView.findViewById(R.id.notes2);

		String mess = "";

		// Notes need both a chosen topoguide and a GPS fix; either missing posts a message instead
		// of opening the dialog.
		if (lNoteGroupe == null) {
			HandleEvent
					.add(new Event(
							"mess",
							"Veuillez sélectionner un chemin ou un circuit (cliquer sur \"Topoguides\" dans le menu principal)",
							null, null));
		} else if (positionGpsCourante == null) {
			HandleEvent.add(new Event("mess",
					"Affichage impossible, la position GPS n'est pas disponible", null,
					null));
		} else {

			// NoteGroupe.produireNotes fills both text fields from the notes closest to the
			// current fix.
			NoteGroupe.produireNotes(lNoteGroupe, positionGpsCourante, notes1, notes2, moi);

			messageErreur(NoteGroupe.err);

			new AlertDialog.Builder(this).setMessage(mess).setCancelable(false).setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
		}
	}

	/**
	 * Deletes the temporary trace file and empties the in-memory track, so distance and time in
	 * infoTrace start again from zero.
	 */
	public void effacerTraceCourante() {

		try {

			File f = new File(config.get(keyFicConfigRepBase) + "/" + repTmp + "/"
					+ ficTmpTrace);
			f.delete();

			lposGps = new ArrayList<PositionGps>();

			messageErreur("effacerTraceCourante : trace courante effacée");

		} catch (Exception e) {
			messageErreur("Erreur effacerTraceCourante : " + e.getMessage());
		}
	}

	void enregistrerTraceCourante0() {

		View textEntryView = LayoutInflater.from(this).inflate(R.layout.saisie_nom, null);

		// The dialog is prefilled with a name from LibFaireDate.faire; a blank entry is saved as
		// "tmp".
		nomTraceCourante = LibFaireDate.faire();

		EditText nom = (EditText) textEntryView.findViewById(R.id.nom);
		nom.setText(nomTraceCourante);

		new AlertDialog.Builder(this).setCancelable(false).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						EditText nom = (EditText) textEntryView.findViewById(R.id.nom);
						nomTraceCourante = nom.getText().toString();

						if (nomTraceCourante.trim().length() == 0) {
							nomTraceCourante = "tmp";
						}

						// The result is reported only after the file has been written and renamed.
						if (enregistrerTraceCourante()) {
							alert("Trace " + nomTraceCourante + ".gpx enregistrée dans le répertoire "
									+ config.get(keyFicConfigRepBase) + "/" + repGpx);
						} else {
							alert("Enregistrement de la trace " + nomTraceCourante + ".gpx impossible");
						}
					}
				}).setNegativeButton("Annuler", null).show();
	}

	boolean enregistrerTraceCourante() {

		int ok = 1;

		String fic = config.get(keyFicConfigRepBase) + "/" + repGpx + "/" + nomTraceCourante;

		BufferedWriter bw = null;

		try {

			// Written under a .txt name and renamed to .gpx only on success, so a failed write
			// leaves no partial .gpx for init to load.
			bw = new BufferedWriter(new FileWriter(fic + ".txt"));

			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
			bw.newLine();
			bw.write("<gpx version=\"1.1\" creator=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
			bw.newLine();
			bw.write("<trk>");
			bw.newLine();
			// & is escaped first so the entities added for < and > are not escaped again.
			bw.write("<name>" + nomTraceCourante.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;") + "</name>");
			bw.newLine();
			bw.write("<trkseg>");
			bw.newLine();
			for (int i = 0; i < lposGps.size(); i++) {
				bw.write("<trkpt lon=\"");
				bw.write(lposGps.get(i).lon + "");
				bw.write("\" lat=\"");
				bw.write(lposGps.get(i).lat + "");
				// No elevation is recorded, so every point is written with 0.
				bw.write("\" ><ele>0</ele></trkpt>");
				bw.newLine();
			}
			bw.write("</trkseg>");
			bw.newLine();
			bw.write("</trk>");
			bw.newLine();
			bw.write("</gpx>");
			bw.newLine();
			bw.close();

		} catch (Exception e) {
			ok = 0;
			messageErreur("Enregistrement de la trace courante " + fic + ".txt"
					+ " impossible (" + e.getMessage() + ")");
			try { if (bw != null) bw.close(); } catch (Exception ex) {}
		}

		if (ok == 1) {
			File fichierTxt = new File(fic + ".txt");
			File fichierGpx = new File(fic + ".gpx");
			// The result of renameTo is not checked; success is judged only on the write.
			fichierTxt.renameTo(fichierGpx);
		}
		return ok == 1;
	}

	/**
	 * Sums the track length and, when more than two points exist, reports elapsed time, average
	 * speed and speed over the last kilometre, followed by a description of the current zoom.
	 */
	public void infoTrace() {

		if (this.lposGps != null) {

			double dist = 0;
			for (int i = 0; i < this.lposGps.size() - 1; i++) {
				dist += LibCalculerDistance.entre2pos(this.lposGps.get(i), this.lposGps.get(i + 1));
			}

			String mess = "";
			if (this.lposGps.size() > 2) {
				// Elapsed time runs from the first point to now, not to the last fix.
				long d = new Date().getTime() - this.lposGps.get(0).time;

				// Example: d = 5,400,000 ms gives h = 1 and m = 90 % 60 = 30; with dist = 12 the
				// average is 12 / 1.5 = 8 km/h.
				int h = (int) (d / (1000 * 60 * 60));
				int m = (int) (d / (1000 * 60));
				m = m % 60;
				double vitesse = dist / ((double) d / (1000 * 60 * 60));
				double dist2 = 0;
				int k = 0;
				// Walks back from the end until at least 1 km is summed; if the whole track is
				// shorter, k stays 0 and the speed covers the whole track.
				for (int i = this.lposGps.size() - 2; i >= 0; i--) {
					dist2 += LibCalculerDistance.entre2pos(this.lposGps.get(i), this.lposGps.get(i + 1));
					if (dist2 >= 1) {
						k = i;
						break;
					}
				}

				// Unlike the average, this span uses the time of the last fix, not the current
				// time.
				d = this.lposGps.get(this.lposGps.size() - 1).time - this.lposGps.get(k).time;
				double vitesseInstantanee = dist2 / ((double) d / (1000 * 60 * 60));

				mess += "Nombre de km effectués: "
						+ LibDoubleToString.convertir(dist, 2) + "\n";
				mess += "en " + h + "h " + m + " mn (" + LibDoubleToString.convertir(vitesse, 2)
						+ " km/h)";
				mess += "\n\n";
				mess += "Vitesse sur le dernier kilomètre: "
						+ LibDoubleToString.convertir(vitesseInstantanee, 2) + " km/h";
				mess += "\n\n";
			}

			String szoom = "";
			if (zoom == ZOOM1) {
				szoom = "Carte courante au 1/1000";
			} else if (zoom == ZOOM25) {
				szoom = "Carte courante au 1/25 000\nDéplacements indiqués par un point bleu tous les 100m";
			} else if (zoom == ZOOM50) {
				szoom = "Carte courante au 1/50 000\nDéplacements indiqués par un point bleu tous les 200m";
			} else if (zoom == ZOOM100) {
				szoom = "Carte courante au 1/100 000\nDéplacements indiqués par un point bleu tous les 200m";
			} else if (zoom == ZOOM400) {
				szoom = "Carte courante au 1/400 000\nDéplacements indiqués par un point bleu tous les 500m";
			} else if (zoom == ZOOM1600) {
				szoom = "Carte courante au 1/1 000 000\nDéplacements indiqués par un point bleu tous les 2km";
			} else if (zoom == ZOOM6400) {
				szoom = "Carte courante au 1/6 400 000\nDéplacements indiqués par un point bleu tous les 20km";
			}

			mess += szoom;

			mess += "\n\n";

			alert(mess);

		}
	}

	/**
	 * Drops the drag position so that GPS centring resumes at once, and redraws at the current
	 * zoom.
	 */
	public void activerPositionnementGps() {
		positionGpsDrag = null;
		if (positionGpsCourante == null) {
			afficherCarte(0, positionGpsInitiale);
		} else {
			afficherCarte(0, positionGpsCourante);
		}
	}

	void reglageAffichage() {

		View textEntryView = LayoutInflater.from(this).inflate(R.layout.saisie_affichage, null);

		final RadioGroup rg = (RadioGroup) textEntryView.findViewById(R.id.radioAffichageCarte);

		// Preselects the button matching the stored size; a value outside 1 to 5 leaves no button
		// checked.
		switch (Integer.parseInt(config.get(keyTailleAffichage))) {

		case 1:
			RadioButton rb = (RadioButton) textEntryView
					.findViewById(R.id.radioAffichageCarteTresPetit);
			rb.setChecked(true);
			break;
		case 2:
			rb = (RadioButton) textEntryView.findViewById(R.id.radioAffichageCartePetit);
			rb.setChecked(true);
			break;
		case 3:
			rb = (RadioButton) textEntryView.findViewById(R.id.radioAffichageCarteMoyen);
			rb.setChecked(true);
			break;
		case 4:
			rb = (RadioButton) textEntryView.findViewById(R.id.radioAffichageCarteGrand);
			rb.setChecked(true);
			break;
		case 5:
			rb = (RadioButton) textEntryView.findViewById(R.id.radioAffichageCarteTresGrand);
			rb.setChecked(true);
			break;
		}

		new AlertDialog.Builder(this).setCancelable(false).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						int idButton = rg.getCheckedRadioButtonId();
						// If nothing is checked, size 1 is saved.
						int taille = 1;
						switch (idButton) {

						case R.id.radioAffichageCarteTresPetit:
							taille = 1;
							break;
						case R.id.radioAffichageCartePetit:
							taille = 2;
							break;
						case R.id.radioAffichageCarteMoyen:
							taille = 3;
							break;
						case R.id.radioAffichageCarteGrand:
							taille = 4;
							break;
						case R.id.radioAffichageCarteTresGrand:
							taille = 5;
							break;

						}
						config.put(keyTailleAffichage, "" + taille);
						Config.enregistrer(config, getFilesDir() + ficConfig);
						messageErreur("Réglage affichage : taille = " + taille);
						// The new size applies from the next call to afficherCarte; the map is not
						// redrawn here.
						tailleAffichage = taille;
					}
				}).show();

	}

	void repDefaut() {

		View textEntryView = LayoutInflater.from(this).inflate(R.layout.saisie_rep_defaut, null);

		EditText txtRepBase = (EditText) textEntryView.findViewById(R.id.repBase);
		txtRepBase.setText(config.get(keyFicConfigRepBase));

		new AlertDialog.Builder(this).setCancelable(false).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						EditText txtRepBase = (EditText) textEntryView
								.findViewById(R.id.repBase);

						config.put(keyFicConfigRepBase, txtRepBase.getText().toString());
						// Cleared before saving so the error logged below comes from this save
						// only.
						Config.err = null;
						Config.enregistrer(config, getFilesDir() + ficConfig);
						// The new directory is saved but only read by init, hence the notice that
						// it applies at the next start.
						alert("Le répertoire des données GPS \"" + txtRepBase.getText()
								+ "\" sera pris en compte au prochain démarrage de l'application");

						messageErreur(Config.err);
					}
				}).setNegativeButton("Annuler", null).show();
	}

	void zoomDefaut() {

		// Stores the current zoom number under keyZoomDefaut; levels not listed below leave the
		// label empty.
		config.put(keyZoomDefaut, "" + zoom);
		Config.err = null;
		Config.enregistrer(config, getFilesDir() + ficConfig);
		String szoom = "";
		if (zoom == ZOOM6400) {
			szoom = "1/6 400 000";
		} else if (zoom == ZOOM1600) {
			szoom = "1/1 600 000";
		} else if (zoom == ZOOM800) {
			szoom = "1/800 000";
		} else if (zoom == ZOOM400) {
			szoom = "1/400 000";
		} else if (zoom == ZOOM200) {
			szoom = "1/200 000";
		} else if (zoom == ZOOM100) {
			szoom = "1/100 000";
		} else if (zoom == ZOOM50) {
			szoom = "1/50000";
		} else if (zoom == ZOOM25) {
			szoom = "1/25000";
		}
		alert("Le zoom actuel (cartes au " + szoom
				+ ") sera le zoom par défaut au prochain démarrage de l'application");

		messageErreur(Config.err);
	}

	void telechargerCarte(String carte) {

		String fic;
		String nbfic;

		// "50" asks for the 1/50,000 file split in 5 parts; any other value gets the 1/200,000
		// file in 1 part.
		if (carte.equals("50")) {
			fic = A_chemins.carto50;
			nbfic = "5";
		} else {
			fic = A_chemins.carto200;
			nbfic = "1";
		}

		// Counters are reset and the busy flag set before the download starts, so the menu checks
		// see it as running at once.
		totalTelechargement = 0;
		countTelechargement = 0;

		telechargementEnCours = true;

		Telecharger.lancer(config.get(keyUrlCarto), fic, nbfic, config.get(keyFicConfigRepBase) + "/"
				+ repCartes);
	}

	/**
	 * null while the dialog lists groups; set to a group's sections after a group is chosen.
	 */
	ArrayList<Chemin> groupeDeCheminsSelectionne = null;

	void selectionnerChemin() {

		String positiveButton = "Sélectionner cette section";

		String negativeButton = "Annuler";

		if (groupeDeCheminsSelectionne != null) {
			positiveButton = "Sélectionner cette étape";
			negativeButton = "Retour choix des sections";
		}

		View textEntryView = LayoutInflater.from(this).inflate(R.layout.list_chemins, null);

		ArrayList<String> lst = new ArrayList<String>();
		if (groupeDeCheminsSelectionne == null) {
			for (int i = 0; i < A_chemins.lgchemins.size(); i++) {
				lst.add(A_chemins.lgchemins.get(i).nom);
			}
		} else {
			for (Chemin ch : groupeDeCheminsSelectionne) {
				lst.add(ch.nom);
			}
		}

		ListView listView = (ListView) textEntryView.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, lst);
		listView.setAdapter(adapter);

		final SelectionListe sel = new SelectionListe();

		AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {

				// sel.pos is -1 until an item is picked; picking another item resets the previous
				// row to white.
				if (sel.pos != -1) {
					sel.view.setBackgroundColor(Color.WHITE);
				}
				sel.pos = position;
				sel.view = v;
				v.setSelected(true);
				v.setBackgroundColor(Color.BLUE);
			}
		};

		listView.setOnItemClickListener(mMessageClickedHandler);

		new AlertDialog.Builder(this).setCancelable(false).setView(textEntryView)
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (sel.pos != -1) {

							// At section level the GPX trace and notes are loaded from assets by
							// the section code, and the map is centred on the trace's first point
							// through the drag position.
							if (groupeDeCheminsSelectionne != null) {
								Chemin ch = groupeDeCheminsSelectionne.get(sel.pos);

								ltracesTopo = Chemin.chargerGpx(ch.code + ".gpx");
								lNoteGroupe = Chemin.chargerNotesAssets(ch.code + ".txt");

								alert(groupeDeCheminsSelectionne.get(sel.pos).nom
										+ " sélectionné");

								positionGpsDrag = new PositionGps(ltracesTopo.get(0).lpos.get(0).lon,
										ltracesTopo.get(0).lpos.get(0).lat, new Date().getTime());
								afficherCarte(0);
							} else {
								// Picking a group reopens the same dialog, now listing that
								// group's sections.
								groupeDeCheminsSelectionne = A_chemins.lgchemins.get(sel.pos).lchemins;
								selectionnerChemin();
							}
						}
					}
				}).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// At section level the negative button returns to the group list; at group level
				// it just closes the dialog.
				if (groupeDeCheminsSelectionne != null) {
					groupeDeCheminsSelectionne = null;
					selectionnerChemin();
				}
			}
		}).show();
	}

	public void ecranAccueil(String s) {

		// Before layout, screenDX and screenDY still hold 300, so the splash is 300 by 300.
		Bitmap b = Bitmap.createBitmap(screenDX, screenDY, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);

		Paint p = new Paint();

		p.setColor(Color.BLUE);

		p.setStrokeWidth(1);

		c.drawLine(5, 5, screenDX - 5, 5, p);

		c.drawLine(5, screenDY - 5, screenDX - 5, screenDY - 5, p);

		p.setColor(Color.RED);

		p.setTextSize(20);

		Rect textBounds = new Rect();

		p.getTextBounds(s, 0, s.length(), textBounds);

		// The text is centred horizontally from its measured width, with its baseline at
		// mid-height.
		c.drawText(s, (screenDX - textBounds.width()) / 2, screenDY / 2, p);

		HandleEvent.add(new Event("bitmap", null, null, b));
	}

	void aide() {

		View textEntryView = LayoutInflater.from(this).inflate(R.layout.aide, null);

		TextView txt = (TextView) textEntryView.findViewById(R.id.help_page_intro);

		// Alternating title and body strings; the loops below read them in pairs and need an even
		// count.
		String[] help = {

				"Note",
				"Fonctionne uniquement si la position GPS courante a"
						+ " été acquise, et si un topoguide a été"
						+ " sélectionné (voir rubrique \"Topoguides\")."
						+ " Un topoguide est constitué d'un ensemble de"
						+ " notes géolocalisées qui correspondent généralement"
						+ " à la description d'embranchements ou de croisements."
						+ " Cette fonction recherche la note la plus proche"
						+ " de la position courante (note courante)."
						+ " L'affichage se fait dans deux zones de défilement."
						+ " La zone de défilement du haut contient le nom du"
						+ " topoguide choisi, le nom de la section courante,"
						+ " et la note précédant la note courante."
						+ " La zone de défilement du bas contient la note courante (en bleu)"
						+ " et au dessous les 3 suivantes. Pour chaque note on indique"
						+ " le kilométrage depuis le départ du topoguide choisi, et"
						+ " la distance par rapport à la position GPS courante."
						+ " Les notes sont utiles quand on arrive à des croisements,"
						+ " et si le GPS arrive à fournir la position courante"
						+ " avec une précision d'environ 10 mètres. C'est"
						+ " seulement dans ce cas qu'elles indiquent le chemin à suivre."
						+ " Attention, dans certaines circonstances (bois, vallées"
						+ " profondes, ...), certains GPS peuvent cesser de fonctionner,"
						+ " ou bien fournir des informations erronées qui vont fausser"
						+ " les notes fournies.",

				"Zoom+ et Zoom-",
				"La version \"GPS400 Bretagne\" permet d'avoir des cartes au 1/400 000."
						+ " La versio n\"GPS Bretagne\" permet d'aller jusqu'à des cartes"
						+ " au 1/25 000. ",

				"Infos",
				"Affiche le nombre de kilomètres effectués, et"
						+ " le temps écoulé depuis la dernière remise à zéro de la trace courante"
						+ " (voir rubrique \"Effacer la trace courante\"."
						+ " Affiche également la vitesse sur le dernier kilomètre.",

				"Activer GPS",
				"En mode normal, les cartes sont automatiquement centrées sur la position GPS courante."
						+ " Elles peuvent également être déplacées manuellement en les faisant glisser. Dans ce cas,"
						+ " le centrage automatique des cartes sur la position GPS courante est désactivé pendant"
						+ " une durée de 30 secondes, et les cartes ne sont plus automatiquement centrées sur la"
						+ " position GPS courante. En cliquant sur \"Activer GPS\" on peut réactiver immédiatement"
						+ " le centrage des cartes sur la position GPS courante. ",

				"Effacer trace courante", "Remet le kilométrage à zéro",

				"Enregistrer trace courante",
				"Enregistre la trace courante dans le répertoire \"gpx\" du"
						+ " répertoire par défaut (fichier GPX). Le suffixe du"
						+ " fichier sera \".gpx\". Au prochain démarrage de"
						+ " l'application, la trace enregistrée sera"
						+ " automatiquement visualisée.",

				"Topoguides",
				"La sélection d'un topoguide se fait en deux étapes,"
						+ " sélection du groupe, puis sélection du topoguide.",

				"Zoom par défaut",
				"Le zoom actuel sera automatiquement choisi comme zoom par défaut"
						+ " lors du prochain lancement de l'application.",

				"Répertoire par défaut",
				"Le répertoire où se trouvent les cartes"
						+ " et les fichiers GPX (par défaut /sdcard/gpsBretagne)",

				"Télécharger cartographie",
				"Pour chaque niveau de zoom, la cartographie est stockée dans un fichier unique."
						+ " Ce fichier peut être déplacé. L'application doit pouvoir le retrouver. ",

				"Info téléchargement", "", "Aide", "", "Version", "", "Trace d'exécution", "",

				"Répertoire par défaut",
				"Le répertoire par défaut contient les données courantes,"
						+ " l'enregistrement de la trace courante (fichier \"tmp_trace.txt\","
						+ " la cartographie dans le sous-répertoire \"cartes\","
						+ " les chemins à visualiser dans le sous-répertoire \"gpx\".",

				"Répertoire \"gpx\" du répertoire par défaut",
				"Les fichiers du répertoire \"gpx\" ayant pour"
						+ " suffixe \".gpx\" ou \".gpx.txt\" seront automatiquement"
						+ " chargés et affichés sur les cartes.",

				"Répertoire \"cartes\" du répertoire par défaut",
				"Les fichiers du répertoire \"cartes\" ayant"
						+ " pour suffixe \".zmap\" ou \".zmap.txt\" seront automatiquement"
						+ " pris en compte pour produire les cartes."

		};

		String ns = "";

		for (int i = 0; i < help.length; i = i + 2) {
			ns += help[i] + "\n" + help[i + 1] + "\n\n";
		}

		SpannableString spstr = new SpannableString(ns);

		int pos = 0;

		for (int i = 0; i < help.length; i = i + 2) {

			spstr.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + help[i].length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			spstr.setSpan(new ForegroundColorSpan(Color.BLUE), pos, pos + help[i].length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Moves past the title, its body and the three newline characters added per pair,
			// landing on the next title.
			pos += help[i].length() + help[i + 1].length() + 3;
		}

		txt.setText(spstr);

		new AlertDialog.Builder(this).setCancelable(false).setView(textEntryView)
				.setPositiveButton("OK", null).show();
	}

	void afficherMessagesErreurs() {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.debug, null);
		EditText debug = (EditText) textEntryView.findViewById(R.id.debug);
		debug.setText(err);
		// The log is cleared once shown, so each opening shows only messages logged since the last
		// one.
		err = "";
		new AlertDialog.Builder(this).setCancelable(false).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				}).setNegativeButton("Annuler", null).show();
	}

	public void alert(String mess) {

		new AlertDialog.Builder(this).setTitle("Alerte!").setMessage(mess)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).show();
	}

	/**
	 * Outside modes 1 and 3, the first call starts a 10-minute window; once it has passed, each
	 * call clears the track and its file, posts messageZoom25 and returns false.
	 */
	public boolean testZoomValide() {

		boolean res = true;

		if (A_version.modeAppli != 3 && A_version.modeAppli != 1) {
			if (debutAutorisationCarte25 == -1) {
				debutAutorisationCarte25 = new Date().getTime();
			} else if (new Date().getTime() - debutAutorisationCarte25 > dureeAutorisationCarte25) {
				lposGps = new ArrayList<PositionGps>();
				PositionGps.effacerFic(config
						.get(keyFicConfigRepBase)
						+ "/"
						+ repTmp
						+ "/"
						+ ficTmpTrace);
				HandleEvent.add(new Event("mess", messageZoom25, null, null));
				res = false;
			}
		}

		return res;
	}

	/**
	 * Null messages are added neither to the in-memory log nor to the trace file. The trace file is
	 * reopened in append mode for every message, in UTF-8.
	 */
	public void messageErreur(String m) {

		if (m != null) {
			// Messages pile up in err until afficherMessagesErreurs shows and clears them.
			err += m + "\n";
		}

		if (traceExecutionDansFichier && m != null) {
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
						config.get(keyFicConfigRepBase) + "/" + ficTraceExecution, true), "utf-8"));

				bw.write(m);
				bw.newLine();

				bw.close();
			} catch (Exception e1) {
				try { if (bw != null) bw.close(); } catch (Exception ex) {}
			}
		}
	}
}
