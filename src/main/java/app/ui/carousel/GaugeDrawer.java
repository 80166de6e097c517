/*
 * Draws a horizontal gauge on the Canvas it is given and returns the Bitmap it is given from
 * getBitmap. drawScale lays out six labeled ticks from minValue to maxValue, places a triangular
 * pointer at value and prints the value beneath it. drawPointer repaints only the pointer, using a
 * gray level that pulses over time. drawScale must run first because it sets pointerX; until then
 * the pointer sits at x 0.
 */
package app.ui.carousel;

import androidx.core.math.MathUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class GaugeDrawer {

    final Canvas canvas;
    private final Bitmap bitmap;
    /**
     * Null means no pointer or value label is drawn and every tick is shown.
     */
    final Float value;
    final double minValue;
    final double maxValue;
    final int gaugeWidth;
    final int baselineY;
    final int tickLength;
    final int pointerHeight;
    final float pointerWidth;
    final int top;
    /**
     * Set only by drawScale, from value.
     */
    private int pointerX;
    final int pointerIndex=-1;

    final Paint paint;
    final int valueColor;

    public GaugeDrawer(Canvas canvas, Bitmap bitmap, Float value, double minValue, double maxValue, int valueColor, int gaugeWidth, int baselineY, int tickLength, int pointerHeight, int top, float pointerWidth, Paint paint) {
        this.canvas = canvas;
        this.bitmap = bitmap;
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.valueColor = valueColor;
        this.gaugeWidth = gaugeWidth;
        this.baselineY = baselineY;
        this.tickLength = tickLength;
        this.pointerHeight = pointerHeight;
        this.top = top;
        this.pointerWidth = pointerWidth;
        this.paint = paint;
    }

    public void drawPointer() {

        paint.setColor(Color.WHITE);
        // Time is counted in units of 200 ms, so the sine repeats about every 1.26 s; the factor
        // stays between 0.4 and 1.0, giving gray levels from 102 to 255.
        double seconds = System.currentTimeMillis() / 200.0;
        float pointerColorFactor = (float) (0.3f * Math.sin(seconds * 1.0) + 0.7f);
        int colorInt = (int) (pointerColorFactor * 255);
        int rgb = Color.rgb(colorInt, colorInt, colorInt);
        paint.setColor(rgb);
        Path pointerPath = new Path();
        pointerPath.setFillType(Path.FillType.EVEN_ODD);
        // Triangle with its apex at top and a base two thirds of pointerWidth wide at top +
        // pointerHeight; pointerWidth 30 gives a base from pointerX - 10 to pointerX + 10.
        pointerPath.moveTo(pointerX - pointerWidth / 3.0f, top + pointerHeight);
        pointerPath.lineTo(pointerX + pointerWidth / 3.0f, top + pointerHeight);
        pointerPath.lineTo(pointerX, top);
        pointerPath.close();
        canvas.drawPath(pointerPath, paint);
    }

    public void drawScale() {
        // Draw scale ticks and labels
        paint.setColor(Color.WHITE);
        // Add an extra tick at the start
        if (value==null || Math.abs(minValue - value)>Math.abs(minValue-maxValue)/20.0) {
            canvas.drawLine(0, top, 0, baselineY - tickLength, paint);
            canvas.drawText(String.format("%.1f", minValue), 0, baselineY, paint);
        }
        for (int i = 1; i <= 4; i++) {
            // Four inner ticks sit at fifths of the range; with range 0 to 10 and value 4.2, tick
            // 4 is 0.2 away and is skipped, while 2, 6 and 8 are drawn.
            double tickValue = minValue + i * (maxValue - minValue) / 5.0;
            if (value==null || Math.abs(value - tickValue)>Math.abs(minValue-maxValue)/20.0 ) {
                // Uses integer division: gaugeWidth 500 puts ticks at x 100, 200, 300 and 400.
                canvas.drawLine(i * gaugeWidth / 5, top, i * gaugeWidth / 5, baselineY - tickLength, paint);

                canvas.drawText(String.format("%.1f", tickValue), i * gaugeWidth / 5 - paint.measureText(String.format("%.1f", tickValue)) / 2.0f, baselineY, paint);
            }
        }
        // Add an extra tick at the end
        if (value==null || Math.abs(maxValue - value)>Math.abs(minValue-maxValue)/20.0) {
            canvas.drawLine(gaugeWidth - 1, top, gaugeWidth - 1, baselineY - tickLength, paint);
            // The max label is right-aligned, ending 2 pixels before gaugeWidth.
            canvas.drawText(String.format("%.1f", maxValue), gaugeWidth - paint.measureText(String.format("%.1f", maxValue))-2, baselineY, paint);
        }
        if (value!=null) {
            // Draw value of pointer
            pointerX = (int) (gaugeWidth * (value - minValue) / (maxValue - minValue));
            drawPointer();
            String pointerValue = String.format("%.1f",value);
            paint.setColor(valueColor);

            // Centers the label on the pointer but clamps its left edge between 0 and gaugeWidth
            // minus its width, so it stays inside the gauge near either end.
            canvas.drawText(pointerValue, MathUtils.clamp(pointerX - paint.measureText(pointerValue) / 2.0f, 0, gaugeWidth - paint.measureText(pointerValue)), baselineY, paint);
        }
    }
    public Bitmap getBitmap() {
        return bitmap;
    }

}
