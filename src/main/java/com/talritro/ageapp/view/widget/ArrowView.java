/*
 * Draws a filled white triangle that points up and spans the whole view, with its apex at the top
 * centre and its base along the bottom edge. onMeasure caches the size offered by the parent, and
 * onDraw builds the triangle's path from those cached values on every draw.
 */
package com.talritro.ageapp.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.talritro.ageapp.R;

/**
 * Custom view that draws an arrow
 */
public class ArrowView extends View {

    private int height;

    private int width;


    public ArrowView(Context context, AttributeSet attrs) {
        // Passing arrowViewStyle as the default style attribute lets a theme style every arrow.
        this(context, attrs, R.attr.arrowViewStyle);
    }
    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        Path path = new Path();
        // For a 100x40 view the points are (100,40), (50,0) and (0,40). Integer division puts the
        // apex of a 101-wide view at x 50.
        path.moveTo(width, height); // Bottom right
        path.lineTo(width / 2, 0); // Top center
        path.lineTo(0, height); // Bottom left
        path.lineTo(width, height); // Back to bottom right
        path.close();

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are stored before super settles the measured size, so the triangle
        // follows what the parent offered.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
