/*
 * A button that loads the font asset named by the fontAsset attribute in the fontView styleable
 * and applies it while keeping the current text style. Loading is skipped in layout-editor
 * previews, and a missing or empty attribute leaves the default font. A null typeface is logged
 * and any exception during loading is printed, so font problems do not escape the constructor.
 */
package com.talritro.ageapp.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import com.talritro.ageapp.R;

import androidx.appcompat.widget.AppCompatButton;

/*
 * FontButton - Custom AppCompatButton view that sets the font from a styled XML attribute
 */
public class FontButton extends AppCompatButton {
    public FontButton(Context context, @Nullable AttributeSet attrs) {
        // A defStyleAttr of 0 means no theme default style is applied.
        this(context, attrs, 0);
    }

    public FontButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // isInEditMode is true in IDE previews, so asset loading is skipped there.
        if (isInEditMode()) return;

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.fontView);
        if (styledAttrs != null) {
            final String fontAssetName = styledAttrs.getString(R.styleable.fontView_fontAsset);
            // The array is recycled as soon as the name is read, because nothing else from it is
            // needed.
            styledAttrs.recycle();
            if (fontAssetName != null && !fontAssetName.isEmpty()) {
                try {
                    final font.FontLoader fontLoader = new font.FontLoader(context.getAssets());
                    final Typeface typeface = fontLoader.load(fontAssetName);
                    // The style that super set from XML, such as bold, carries over, so
                    // setTypeface can keep it or synthesize it on the loaded font.
                    final int textStyle = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
                    if (typeface != null) {
                        setTypeface(typeface, textStyle);
                    } else {
                        // The log tag is shared with FontTextView.
                        Log.d("FontText", String.format("Could not create a font from asset: %s", fontAssetName));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
