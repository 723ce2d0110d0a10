/*
 * Draws the row divider of DividerDecoration but recolours its paint after the parent constructor
 * has set the light colour.
 */
package zalvirex.api;

import android.content.Context;

// the divider in the dark theme's colour
public class DarkDividerDecoration extends DividerDecoration {

    public DarkDividerDecoration(Context context) {
        super(context);
        paint.setColor(AppConfig.colorCard);
    }
}
