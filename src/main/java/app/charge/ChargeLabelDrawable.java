/*
 * Draws a charge's map label: the text is the signed level change (e.g. +12% or -5%), a short
 * duration for a kind 0 charge with no change, or 0% otherwise. The same stroked paint also draws
 * a circle of half the given diameter, and the text layout is fitted on the first draw.
 */
package app.charge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.Formatter;

/**
 * A text and donut shape drawable for the charge marker on map.
 * 
 */
public class ChargeLabelDrawable extends Drawable {

	final Paint paint = new Paint();
	final Rect textBounds = new Rect();
	final String label;

	int textSize;
	int textX;
	int textY;
	private int centerX;
	private int centerY;
	private int radius;
	private boolean useAmountLabel;

	public ChargeLabelDrawable(Charge charge, int diameter) {
		final int levelDelta = charge.getLevelDelta();
		if (levelDelta > 0) {
			label = '+' + String.valueOf(levelDelta) + '%';
		} else if (levelDelta < 0) {
			label = '-' + String.valueOf(-levelDelta) + '%';
		} else if (charge.getKind() == 0) {
			label = Formatter.formatDurationShort(ApplicationMain.getInstance(),
					charge.getDuration());
			// Tells draw to fit the text size to this label itself rather than to the reference
			// string "100%".
			useAmountLabel = true;
		} else {
			label = "0%";
		}

		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
		paint.setTextAlign(Paint.Align.CENTER);

		radius = diameter / 2;
	}

	@Override
	public void draw(Canvas c) {
		// A zero text size means the layout is not computed yet; it is worked out once from the
		// bounds and then reused.
		if (textSize == 0) {
			Rect bounds = getBounds();

			String s = useAmountLabel ? label : "100%";
			paint.getTextBounds(s, 0, s.length(), textBounds);
			// Scales the text size so the reference string spans 80% of the bounds width; e.g.
			// bounds 100 px wide and a reference 40 px wide give a factor of 80/40 = 2.
			textSize = (int) (paint.getTextSize() * (bounds.width() * 0.8F / textBounds
					.width()));
			paint.setTextSize(textSize);
			paint.getTextBounds(label, 0, label.length(), textBounds);
			
			centerX = bounds.centerX();
			centerY = bounds.centerY();
			textX = centerX;
			textY = centerY + textBounds.height() / 2;
		}
		c.drawText(label, textX, textY, paint);
		c.drawCircle(centerX, centerY, radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
