package preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, such as the measurement mode (key myMeasurementMode).
 */
public class PreferenceHelper {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
