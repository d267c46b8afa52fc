/*
 * A text view that loads the font asset named by the fontAsset attribute in the fontView styleable
 * and applies it while keeping the current text style. It is skipped in layout-editor previews and
 * when the attribute is missing or empty. A null typeface is logged and exceptions during loading
 * are printed, so the view still inflates with its default font.
 */
package com.talritro.ageapp.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.talritro.ageapp.R;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * FontText - Custom TextView Widget that sets the font from a styled XML attribute in the layouts
 */

public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context, AttributeSet attrs) {
        // A defStyleAttr of 0 means no theme default style applies.
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Preview rendering skips asset access entirely.
        if (isInEditMode()) return;

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.fontView);
        if (typedArray != null) {
            final String fontAssetName = typedArray.getString(R.styleable.fontView_fontAsset);
            // The TypedArray is recycled immediately because only the asset name is needed.
            typedArray.recycle();
            if (fontAssetName != null && !fontAssetName.isEmpty()) {
                try {
                    final font.FontLoader fontLoader = new font.FontLoader(context.getAssets());
                    final Typeface typeface = fontLoader.load(fontAssetName);
                    // For example, a view styled bold in XML stays bold, because its current style
                    // is passed along with the loaded font.
                    final int textStyle = (getTypeface() != null) ? getTypeface().getStyle() : Typeface.NORMAL;
                    if (typeface != null) {
                        setTypeface(typeface, textStyle);
                    } else {
                        Log.d("FontText", String.format("Could not create a font from asset: %s", fontAssetName));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
