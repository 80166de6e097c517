package app.charge;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;

import com.google.android.gms.maps.model.LatLng;
import com.cyveza.android.vellavia.Formatter;
import com.cyveza.android.vellavia.activities.ActivityChargeMap;

import battery.GeoPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of lazily updated markers that indicate charges on a map.
 */
public class ChargeMarkerSet extends WidgetTextElement {

	/** The collection of markers for this set. */
	private final GoogleMap markerCollection;

	/**
	 * The index of the selected marker.
	 */
	private int selectedIndex;

	/**
	 * The index of the first marker currently visible.
	 */
	private int firstVisible;
	
	/**
	 * The index of the last marker that is currently visible.
	 */
	private int lastVisible;

	/**
	 * The charge data for this marker set.
	 */
	private List charges;

	/**
	 * Creates the marker set for the given charges.
	 */
	public ChargeMarkerSet(ActivityChargeMap map, List charges) {
		super(map);
		markerCollection = map.getGoogleMap();
		this.charges = charges;
	}

	/**
	 * Updates the range of visible marker indices around the selected one.
	 */
	private void updateVisibleRange() {
		final int n = charges.size();
		// The window is selectedIndex ±20 clamped to the list; selecting 5 of 100 gives 0..25. An
		// empty list gives 0..-1, so visibleCount is 0 and no loop runs.
		if (n == 0) {
			// mark as no range
			firstVisible = 0;
			lastVisible = -1;
		} else {
			// 20 markers in either direction
			firstVisible = Formatter.clamp(selectedIndex
					- 20, 0, n - 1);
			lastVisible = Formatter.clamp(selectedIndex
					+ 20, 0, n - 1);
		}
	}

	/**
	 * Returns an oval marker drawable. The alpha must be within range 0..255,
	 * inclusive.
	 */
	private static Drawable createMarkerDrawable(Charge charge, int alpha) {
		final ShapeDrawable d = new ShapeDrawable(new ArcShape(0.0F, 360.0F));
		
		final int pxsize = charge.getMarkerSize();
		d.setIntrinsicHeight(pxsize);
		d.setIntrinsicWidth(pxsize);
		int color = Formatter.getCachedColor(charge.getKind());
		// Keeps the RGB bits and ANDs the alpha byte. An opaque colour with alpha 128 ends up at
		// 0x80 alpha.
		color &= (alpha << 24 | 0xffffff);

		d.getPaint().setColor(color);
		return d;
	}

	/**
	 * Sets the icon of the marker at the given offset from the first visible
	 * one, creating the marker if it does not exist yet.
	 * 
	 * @param markerIndex
	 */
	void updateMarker(final int markerIndex) {
		// markerIndex is an offset from firstVisible, not a list index.
		final int index = firstVisible + markerIndex;
		Charge charge = (Charge)charges.get(index);
		final GeoPoint coordinate = charge.getLocation();

		if (coordinate != null) {
			LatLng latlng = new LatLng(coordinate.getLatitudeDegrees(),
					coordinate.getLongitude());

			// set alpha according to distance from current index
			int alpha = 255
					- Math.abs(index - selectedIndex) * 255
					/ 20;

			// Alpha drops by 255/20 per step from the selection. Distance 10 gives 255 - 127 =
			// 128, and distance 20 gives 0.
			final Drawable drawable = createMarkerDrawable(charge, alpha);
			final BitmapDescriptor icon = WidgetTextElement.toBitmapDescriptor(drawable);
			// The marker is kept on the Charge, so later calls re-icon it instead of adding
			// another.
			Marker marker = charge.getMarker();

			// create the marker if it does not exist yet
			if (marker == null) {
				// zIndex -1 places these below markers at zIndex 0. The icon is anchored at its
				// centre.
				MarkerOptions options = new MarkerOptions().position(latlng)
						.zIndex(-1).icon(icon).anchor(0.5F, 0.5F);
				marker = markerCollection.addMarker(options);
				charge.setMarker(marker);
			} else {
				marker.setIcon(icon);
			}
		}
	}

	/**
	 * Returns the charge with corresponding position in list if the index is
	 * within range; null otherwise.
	 * 
	 * @param index
	 * @return
	 */
	public Charge getCharge(int index) {
		if (index >= 0 && index < charges.size()) {
			return (Charge) charges.get(index);
		}
		return null;
	}

	/**
	 * Returns the currently visible charges of this marker set.
	 * 
	 * @return
	 */
	public List getVisibleCharges() {
		final List visibleList = new ArrayList();
		Charge charge;
		// Recomputes the window from the current selection before copying.
		updateVisibleRange();
		for (int i = firstVisible; i <= lastVisible; i++) {
			charge = (Charge) charges.get(i);
			visibleList.add(charge);
		}
		return visibleList;
	}

	/**
	 * Select a marker at index.
	 * 
	 * @param index
	 *            The marker index in positive range. As a special case any
	 *            index out of positive range <code>[0..n-1]</code> will
	 *            trigger the selection of the last.
	 */
	public void select(int index) {
		// Any out-of-range index selects the last charge. On an empty list that is -1.
		selectedIndex = (index < 0 || index >= charges.size()) ? charges.size() - 1
				: index;

		// Apply alpha to the visible markers.
		updateVisibleRange();
		// Only markers inside the window are refreshed. Markers outside it keep their previous
		// icon.
		for (int i = 0, l = visibleCount(); i < l; i++) {
			updateMarker(i);
		}
	}

	/**
	 * Returns the size of visible charges in this marker set.
	 */
	public int visibleCount() {
		return lastVisible - firstVisible + 1;
	}
	
	/**
	 * Returns the amount of charges.
	 * 
	 * @return
	 */
	public int size() {
		return charges.size();
	}
}
