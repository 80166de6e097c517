/*
 * Paints soft shadows of one base color on a Canvas: a radial gradient wedge for arcs and a
 * vertical linear gradient for rectangles. setShadowColor derives dark, mid and fully transparent
 * shades of that color to serve as gradient stops. Each draw call fills static color and position
 * arrays shared by all instances, builds a new shader, and draws under the given matrix between
 * save and restore. Both draw methods change the caller's RectF in place.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    private int darkColor;
    private int midColor;
    private int lightColor;
    /**
     * Reused pie wedge covering the arc's own area, rebuilt on each non-negative sweep.
     */
    private final Path arcPath = new Path();
    private final Paint clipPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint radialPaint;
    private final Paint linearPaint;
    private static final int[] radialColors = new int[4];
    /**
     * The stop at 0 always gets a transparent color, so nothing is painted inside the shadow ring;
     * stops 1 and 2 are rewritten on every arc call.
     */
    private static final float[] radialPositions = new float[]{0.0f, 0.0f, 0.5f, 1.0f};
    private static final int[] linearColors = new int[3];
    private static final float[] linearPositions = new float[]{0.0f, 0.5f, 1.0f};

    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int color) {
        setShadowColor(color);
        clipPaint.setColor(0);
        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);
        linearPaint = new Paint(radialPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF rectF, int shadowSize, float startAngle, float sweepAngle) {
        float innerRatio;
        float radius;
        // A negative sweep reverses the color order and skips both the wedge and the inset, so the
        // rectangle is used as given.
        boolean negativeSweep = sweepAngle < 0.0f;
        Path path = arcPath;
        if (negativeSweep) {
            int[] colors = radialColors;
            colors[0] = 0;
            colors[1] = this.lightColor;
            colors[2] = this.midColor;
            colors[3] = this.darkColor;
        } else {
            // Builds a closed wedge from the centre along the arc, which is later clipped out so
            // the shadow is painted only outside the shape.
            path.rewind();
            path.moveTo(rectF.centerX(), rectF.centerY());
            path.arcTo(rectF, startAngle, sweepAngle);
            path.close();
            int[] colors = radialColors;
            colors[0] = 0;
            colors[1] = this.darkColor;
            colors[2] = this.midColor;
            colors[3] = this.lightColor;
            // Grows the rectangle by shadowSize on every side so the gradient reaches beyond the
            // arc.
            rectF.inset(-shadowSize, -shadowSize);
        }
        // A zero or negative width leaves nothing to draw, and the method returns before any
        // canvas state is saved.
        if ((radius = rectF.width() / 2.0f) <= 0.0f) {
            return;
        }
        // With shadowSize 10 and radius 50, innerRatio is 0.8 and midPosition 0.9. The gradient is
        // then transparent up to 80% of the radius and blends through the three shades out to the
        // edge.
        innerRatio = 1.0f - ((float) shadowSize) / radius;
        float midPosition = (1.0f - innerRatio) / 2.0f + innerRatio;
        float[] positions = radialPositions;
        positions[1] = innerRatio;
        positions[2] = midPosition;
        RadialGradient radialGradient = new RadialGradient(rectF.centerX(), rectF.centerY(), radius, radialColors, positions, Shader.TileMode.CLAMP);
        radialPaint.setShader(radialGradient);
        // The y scale is height divided by width, which is 1 for a square rectangle.
        float scaleY = rectF.height() / rectF.width();
        canvas.save();
        canvas.concat(matrix);
        canvas.scale(1.0f, scaleY);
        if (!negativeSweep) {
            // The DIFFERENCE clip excludes the wedge, so the shadow never covers the shape itself.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clipPaint);
        }
        canvas.drawArc(rectF, startAngle, sweepAngle, true, radialPaint);
        canvas.restore();
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rectF, int shadowSize) {
        // These two steps move the top up by shadowSize and leave the bottom where it was. For top
        // 100, bottom 120 and size 10, the bottom first becomes 130, then the rectangle ends as
        // top 90, bottom 120.
        rectF.bottom += (float) shadowSize;
        rectF.offset(0.0f, -((float) shadowSize));
        int[] colors = linearColors;
        colors[0] = this.lightColor;
        colors[1] = this.midColor;
        colors[2] = this.darkColor;
        // The gradient runs vertically from the light shade at the top to the dark shade at the
        // bottom.
        LinearGradient linearGradient = new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, linearColors, linearPositions, Shader.TileMode.CLAMP);
        linearPaint.setShader(linearGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rectF, linearPaint);
        canvas.restore();
    }

    public Paint getShadowPaint() {
        return shadowPaint;
    }

    public void setShadowColor(int color) {
        // Alphas are 68, 20 and 0 out of 255, and shadowPaint takes the darkest shade.
        this.darkColor = ColorUtils.setAlphaComponent(color, 68);
        this.midColor = ColorUtils.setAlphaComponent(color, 20);
        this.lightColor = ColorUtils.setAlphaComponent(color, 0);
        this.shadowPaint.setColor(this.darkColor);
    }
}
