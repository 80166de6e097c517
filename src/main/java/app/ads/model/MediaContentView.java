/*
 * FrameLayout subclass that adds setters for an image scale type and for an r2.n_2 media content
 * value, alongside a single-Context constructor.
 */
package app.ads.model;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaContentView extends FrameLayout
{
	public MediaContentView( Context context )
	{
		super( context );
	}
	
	public void setImageScaleType( ImageView.ScaleType t )
	{
	
	}
	
	public void setMediaContent( r2.n_2 mediaContent )
	{
	
	}
}
