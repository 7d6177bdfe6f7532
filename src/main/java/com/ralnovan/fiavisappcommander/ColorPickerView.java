package com.ralnovan.fiavisappcommander;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field: the hue runs from left to right, the upper half fades from white to the full
 * colour and the lower half from the full colour to black. A touch picks the colour under the
 * finger and tells the listener; a ring marks the picked colour.
 */
public class ColorPickerView extends View
{
    public interface OnColorChangedListener
    {
        void onColorChanged(int color);
    }

    private int mColor = Color.BLACK;
    private OnColorChangedListener mListener;
    private Bitmap mField;
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context)
    {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        mListener = listener;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColor(int color)
    {
        mColor = 0xff000000 | color;
        invalidate();
    }

    /** The colour at (fx, fy), both 0..1 over the field. */
    private static int colorAt(float fx, float fy)
    {
        float[] hsv = {Math.min(fx, 1f) * 359f, 1f, 1f};
        if (fy < 0.5f)
            hsv[1] = fy * 2f;
        else
            hsv[2] = 2f - fy * 2f;
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = colorAt((float) x / w, (float) y / h);
        mField = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mField == null)
            return;
        canvas.drawBitmap(mField, 0, 0, null);
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        float fy = (hsv[2] >= 1f) ? hsv[1] / 2f : 1f - hsv[2] / 2f;
        mRing.setStyle(Paint.Style.STROKE);
        mRing.setStrokeWidth(3f);
        mRing.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[0] / 359f * getWidth(), fy * getHeight(), 10f, mRing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (getWidth() <= 0 || getHeight() <= 0)
            return false;
        float fx = Math.max(0f, Math.min(event.getX() / getWidth(), 1f));
        float fy = Math.max(0f, Math.min(event.getY() / getHeight(), 1f));
        mColor = colorAt(fx, fy);
        if (mListener != null)
            mListener.onColorChanged(mColor);
        invalidate();
        return true;
    }
}
