package app.charge;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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

import java.util.List;

/**
 * A lazily updated marker that indicates the selected charge on a map.
 */
public class SelectedChargeMarker extends WidgetTextElement {

	/** The collection of markers for this set. */
	private final GoogleMap markerCollection;

	/**
	 * The index of the selected marker.
	 */
	private int selectedIndex;

	/**
	 * The charge data for this marker set.
	 */
	private List charges;

	/** The only marker in this selection. */
	private Marker marker;

	/**
	 * Creates the selection marker for the given charges.
	 */
	public SelectedChargeMarker(ActivityChargeMap activity, List charges) {
		super(activity);
		markerCollection = activity.getGoogleMap();
		this.charges = charges;
	}

	/**
	 * Returns an oval marker drawable with the charge label on top.
	 */
	private static Drawable createMarkerDrawable(Charge charge) {
		ShapeDrawable d = new ShapeDrawable(new ArcShape(0.0F, 360.0F));
		// Uses the same size rule as the unselected markers, and passes the size to the label as
		// its diameter.
		int size = charge.getMarkerSize();
		d.setIntrinsicHeight(size);
		d.setIntrinsicWidth(size);
		d.getPaint().setColor(Formatter.getCachedColor(charge.getKind()));
		// LayerDrawable draws in array order, so the label sits on top of the filled circle.
		Drawable label = new ChargeLabelDrawable(charge, size);
		return new LayerDrawable(new Drawable[] { d, label });
	}

	/**
	 * Sets position and icon for this marker. See {@link ChargeMarkerSet#updateMarker(int)}
	 */
	void updateMarker() {
		// An out-of-range selection leaves the existing marker as it is.
		if(selectedIndex >= 0 && selectedIndex < charges.size()) {
			Charge charge = (Charge) charges.get(selectedIndex);
			final GeoPoint coordinate = charge.getLocation();
	
			if (coordinate != null) {
				LatLng latlng = new LatLng(coordinate.getLatitudeDegrees(), coordinate.getLongitude());
		
				final Drawable d = createMarkerDrawable(charge);
				final BitmapDescriptor icon = WidgetTextElement.toBitmapDescriptor(d);
		
				// create the marker if it does not exist yet
				if (marker == null) {
					final MarkerOptions options = new MarkerOptions()
							.position(latlng).icon(icon).anchor(0.5F, 0.5F);
					marker = markerCollection.addMarker(options);
					marker.setTag(charge);
				} else {
					// Later selections move and re-icon this single marker instead of adding one.
					marker.setPosition(latlng);
					marker.setIcon(icon);
					marker.setTag(charge);
				}
			}
		}
	}

	/**
	 * Returns the charge with corresponding position in list if the selected
	 * index is within range; null otherwise.
	 * 
	 * @param index
	 * @return
	 */
	public Charge getCharge(int index) {
		if (selectedIndex >= 0 && selectedIndex < charges.size()) {
			return (Charge) charges.get(index);
		}
		return null;
	}

	/**
	 * Select a marker at index.
	 * 
	 * @param index
	 *            The marker index; an index out of range
	 *            <code>[0..n-1]</code> leaves the marker unchanged.
	 */
	public void select(int index) {
		// Stored even when out of range. updateMarker then does nothing.
		selectedIndex = index;
		updateMarker();
	}
}
