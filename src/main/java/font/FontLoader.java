package font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Loads typefaces from the app's assets.
 */
public class FontLoader {

    private final AssetManager assets;

    public FontLoader(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * @param name path of the font in the assets, e.g. "fonts/DejaVuSans.ttf"
     * @return the typeface, or null if it cannot be created
     */
    public Typeface load(String name) {
        try {
            return Typeface.createFromAsset(assets, name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
