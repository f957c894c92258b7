/*
 * Connects to a paired GPS receiver over Bluetooth and keeps the activity's current position
 * updated from its NMEA sentences. init opens an RFCOMM socket to the matching bonded device and
 * stores it in appli.bluetoothSocket, then a background task calls testR every 200 ms while
 * appli.bluetoothSocketUsed is true. testR writes appli.positionGpsCourante, and messageErreur
 * collects diagnostics in appli.err.
 */
package carte50.bretagne;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Set;

public class Bluetooth {
	Carte50BretagneActivity appli=null;

	//Constructeur
	public Bluetooth(Carte50BretagneActivity appli) {
		this.appli = appli;
	}



	public void init() {
		messageErreur("Bluetooth init");
		// Closing the previous socket first lets init run again without leaving an old connection
		// open.
		if (appli.bluetoothSocket!=null) {
			try {
				messageErreur("Bluetooth close");
				appli.bluetoothSocket.close();
			} catch (Exception e) {}
			appli.bluetoothSocket=null;
		}
		try {
			Set<BluetoothDevice> setpairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			BluetoothDevice pairedDevices[] = setpairedDevices.toArray(new BluetoothDevice[setpairedDevices.size()]);

			for (int i = 0; i < pairedDevices.length; i++) {
				messageErreur("Trouvé : " + pairedDevices[i].getName() + " " + pairedDevices[i].getAddress());
				// The name match ignores case, devices with no name are skipped, and the loop
				// stops at the first match.
				if (pairedDevices[i].getName() != null && pairedDevices[i].getName().toLowerCase().indexOf("garmin glo") >= 0) {
					BluetoothDevice device = pairedDevices[i];
					messageErreur("Sélectionné : " + pairedDevices[i].getAddress() + " " + pairedDevices[i].getName());
					// The socket comes from createRfcommSocket(int) called by reflection with
					// channel 1, not from a service UUID; any failure lands in the catch below.
					Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
					appli.bluetoothSocket = (BluetoothSocket) m.invoke(device, 1);
					appli.bluetoothSocket.connect();
					break;
				}
			}
			if (appli.bluetoothSocket==null) {
				HandleEvent.add(new Event("mess", "Echec de la connexion du Garmin GLO\n\nVeuillez activer le Bluetooth et/ou appairer le Garmin GLO", null, null));
				return;
			}

			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					// Set on the worker thread as the task starts; the loop ends only when this
					// flag turns false, and a failed pass is logged and retried.
					appli.bluetoothSocketUsed = true;
					Message message = new Message();
					message.obj = "Garmin GLO connecté";
					while (appli.bluetoothSocketUsed) {
						try {
							Thread.sleep(200);
							testR();
						} catch (Exception e) {
							messageErreur("Erreur attente fin init");
						}
					}
					return "ok";
				}

							@Override
				protected void onPostExecute(String result) {
					messageErreur("Post execute Bluetooth");
								try {
									appli.bluetoothSocket.close();
									Message message = new Message();
									message.obj = "Garmin GLO deconnecté";
								} catch (Exception e) {}
							}


			}.execute("");
			return; // ok

		} catch (Exception e) {
			messageErreur("ERROR bluetooth "+e.getMessage());
			HandleEvent.add(new Event("mess", "La connexion avec le Garmin GLO n'a pas pu être établie\n\nVeuillez vérifier que le Garmin GLO est en marche", null, null));
			try { if (appli.bluetoothSocket != null) appli.bluetoothSocket.close(); } catch (Exception ex) {}
			appli.bluetoothSocket=null;
			appli.bluetoothSocketUsed=false;
		}
	}
	
	
	public void testR() {
		try {
			if (appli.bluetoothSocket==null) return;
			
			InputStream is=appli.bluetoothSocket.getInputStream();
			int nbLus;
			// Takes only what is already buffered, so the call does not wait for data; with
			// nothing available the array is empty and the method returns below.
			int count=is.available();
			byte[] b=new byte[count];
			nbLus=is.read(b);
			
			
			// Scans only the last 1000 bytes read: with 1500 bytes, scanning starts at index 500
			// and the earlier bytes are dropped.
			int deb = nbLus-1000;
			if (deb<0) deb=0;
			String mess = "";
			int pos1=-1, pos2=-1;
			// recherche d'une trame $GPGGA suivie d'une trame $GPVTG
			for (int i=deb;i<nbLus; i++) {
				mess=mess+(char)b[i];
   			    pos1 = mess.indexOf("$GPGGA,");
   			    pos2=-1;
   			    // Trimming keeps the first $GPGGA sentence at index 0, so the split below starts
   			    // with its fields.
   			    if (pos1>=0) mess = mess.substring(pos1);
  			    if (pos1>=0) pos2 = mess.indexOf("$GPVTG,", pos1);
   			    if (pos1 >=0 && pos2>=0) break;
			}
			if (pos1<0 || pos2<0) {
				return;
			}


			String [] lst = mess.split(",");

			// GGA fields: 2 is latitude ddmm.mmmm, 4 longitude dddmm.mmmm, 3 and 5 their
			// hemispheres, 9 altitude. Example: 4812.3456 N gives 48 + 12.3456/60 = 48.20576;
			// 00330.0000 W gives -(3 + 30/60) = -3.5.
			String slat1=lst[2].substring(0, 2);
			String slat2=lst[2].substring(2);
			String slat3=lst[3];
			String slon1=lst[4].substring(0, 3);
			String slon2=lst[4].substring(3);
			String slon3=lst[5];

			String selev=lst[9]; // mètres

			double lon = Double.parseDouble(slon1)+Double.parseDouble(slon2)/60d;
			if (slon3.equals("W")) lon=-lon;
			double lat = Double.parseDouble(slat1)+Double.parseDouble(slat2)/60d;
			if (slat3.equals("S")) lat=-lat;
			double elev = Double.parseDouble(selev); 
			
			appli.positionGpsCourante = new PositionGps(lon, lat,  (new Date()).getTime());

		} catch (Exception e) {
			messageErreur("ERROR!! testR bluetooth "+e.getMessage());
		}
	}
	

	
	
	public void testW(String message) {
		try {

			// Writes the text plus a line separator and flushes at once; with no socket the
			// NullPointerException is only logged.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(appli.bluetoothSocket.getOutputStream()));
			bw.write(message);
			bw.newLine();
			bw.flush();

		} catch (Exception e) {
			messageErreur("ERROR!! testW bluetooth "+e.getMessage());
		}
	}





	public  void messageErreur(String message) {
		// Does nothing without an activity; otherwise starts err as an empty string on first use
		// and appends one line per call.
		if (appli!=null) {
			if (appli.err==null) appli.err="";
			appli.err=appli.err+message+"\n";
		}
	}


}
