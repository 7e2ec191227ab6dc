package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * A transparent layer over a photo that draws one stroke.
 */
public class DrawingImageView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shownPath = new Path();

    public DrawingImageView(Context context, int color, float strokeWidth, ViewGroup.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Shows the path scaled by ratio, the width it is shown at over the width it was drawn at.
     */
    public void drawByPath(Path path, float ratio) {
        Matrix scale = new Matrix();
        scale.setScale(ratio, ratio);
        path.transform(scale, shownPath);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(shownPath, paint);
    }
}
