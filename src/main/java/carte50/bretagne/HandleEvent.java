/*
 * Hands events one at a time from any thread to the UI thread. add waits until the flag avail is
 * clear, appends the event and sets avail; the background loop started by start waits for avail,
 * publishes the events and clears avail, and AsyncTask then runs onProgressUpdate on the UI
 * thread. All three static fields are guarded by sync.
 */
package carte50.bretagne;

import android.os.AsyncTask;

import java.util.ArrayList;

public class HandleEvent {

	public static Object sync = new Object();
	public static boolean avail = false;
	public static ArrayList<Event> levents = new ArrayList<Event>();

	/**
	 * Must run before add is used repeatedly: without this loop nothing clears avail, so the
	 * second add blocks forever.
	 */
	public static void start(final Carte50BretagneActivity moi) {

		new AsyncTask<String, Event, String>() {

			@Override
			protected String doInBackground(String... p) {

				Event e;
				
				// An exception leaves the synchronized block and this loop re-enters it, so the
				// task never finishes.
				while (true) {
					
					try {
	
						synchronized (sync) {
							
							while (true) {
								
								if (avail) {
									
									// seule la dernière image en attente est affichée
									boolean bitmapfound = false;
									
									// Scanning from the end removes every bitmap event but
									// publishes only the newest one.
									for (int i=levents.size()-1; i >= 0; i--) {
										if (levents.get(i).type.equals("bitmap")) {
											e = levents.remove(i);
											
											if (!bitmapfound) {
												publishProgress(e);
												bitmapfound = true;
											}
										}
									}
									
									// At most one non-bitmap event is published per wake-up.
									if (levents.size() > 0) {
										e = levents.remove(0);
										publishProgress(e);
									}
									
									avail = false;
									sync.notifyAll();
								}
								else {
									sync.wait();
								}
							}
						}
						}
						catch (Exception ex) {

					}
				}
			}

			@Override
			protected void onPostExecute(String result) {

			}

			@Override
			protected void onProgressUpdate(Event... e) {
				if (e[0].type.equals("mess")) {
					moi.alert(e[0].mess);
				} else if (e[0].type.equals("telechargerCarto")) {
					// param must hold at least four entries.
					Telecharger.lancer(e[0].param[0], e[0].param[1], e[0].param[2], e[0].param[3]);
				} else if (e[0].type.equals("bitmap")) {
					moi.jpgView2.setImageBitmap(e[0].bitmap);
				} else {
					moi.alert("Message de type inconnu : " + e[0].type + " " + e[0].mess);
				}
			}
		}.execute("");

	}

	// le producteur
	public static void add(Event ev) {
		synchronized (sync) {
			while (avail) {
				try {
					sync.wait();
				}
				catch (InterruptedException e) {

				}
			}

			avail = true;
			levents.add(ev);
			sync.notifyAll();
		}
	}
}
