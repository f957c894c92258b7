/*
 * Carries one message to HandleEvent, whose type "mess", "telechargerCarto" or "bitmap" picks
 * which payload is used: text, parameters or an image.
 */
package carte50.bretagne;

import android.graphics.Bitmap;

public class Event {

	public String type = null;
	public String mess = null;
	public String param[] = null;
	public Bitmap bitmap = null;
	
	public Event(String type, String mess, String[] param, Bitmap bitmap) {
		this.type = type;
		this.mess = mess;
		this.param = param;
		this.bitmap = bitmap;
	}
}
