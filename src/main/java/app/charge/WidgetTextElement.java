/*
 * Base for charge-map elements: keeps the owning activity for subclasses and turns any drawable
 * into a map marker icon by drawing it onto a fresh bitmap.
 */
package app.charge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Base of the map elements that draw charges as marker images on the charge map.
 */
public abstract class WidgetTextElement {

	/** The map screen showing this element. */
	protected final Activity activity;

	protected WidgetTextElement(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Draws the drawable at its intrinsic size into a new bitmap and wraps it as a marker icon.
	 */
	static BitmapDescriptor toBitmapDescriptor(Drawable drawable) {
		// The drawable needs a positive intrinsic size; one without it reports -1, which
		// createBitmap rejects.
		final int width = drawable.getIntrinsicWidth();
		final int height = drawable.getIntrinsicHeight();
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, which paints only within them.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
