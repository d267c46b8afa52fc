package theme;

import android.app.Activity;

import com.talritro.ageapp.R;

/**
 * Sets the app theme on an activity; call it before setContentView.
 */
public class ThemeHelper {

    public static void apply(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
