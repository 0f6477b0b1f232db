/*
 * Static pass-throughs that read and set a view's state description using View's own accessors.
 */
package app.ui;

import android.view.View;

public abstract class StateDescriptionHelper {
    public static CharSequence getStateDescription(View v) {
        return v.getStateDescription();
    }

    public static void setStateDescription(View v, CharSequence sd) {
        v.setStateDescription(sd);
    }
}
