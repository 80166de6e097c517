/*
 * Abstract image description exposing a drawable, width, height, scale factor and Uri, with every
 * accessor left to subclasses.
 */
package app.ads.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeImage
{
	public abstract Drawable getDrawable();
	
	public abstract int getWidth();
	
	public abstract int getHeight();
	
	public abstract double getScale();
	
	public abstract Uri getUri();
}
