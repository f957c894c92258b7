/*
 * Pairs a list position, -1 at start, with a view, null at start.
 */
package carte50.bretagne;

import android.view.View;

public class SelectionListe
{
    public int pos = -1;
    public View view = null;
}
