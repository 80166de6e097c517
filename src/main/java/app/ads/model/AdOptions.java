/*
 * Immutable set of ad request options built through the nested Builder. Setters record values on
 * the Builder, build() passes the Builder to the package-private constructor, and that constructor
 * copies each value into a final field that the public getters return. Because values are copied
 * when build() runs, one Builder can produce several AdOptions, and later setter calls never
 * change objects already built. The x_2 video options object is shared by reference rather than
 * copied.
 */
package app.ads.model;

import r2.x_2;

public final class AdOptions
{
	private final boolean returnUrls;
	private final int adChoicesPlacement;
	private final int mediaAspectRatio;
	private final boolean requestMultipleImages;
	private final int imageOrientation;
	private final x_2 videoOptions;
	private final boolean startMuted;
	
	/**
	 * Reached only through Builder.build(), which passes null for the byte array; the constructor
	 * ignores that argument.
	 */
	AdOptions( Builder builder, byte[] unused )
	{
		this.returnUrls = builder.getReturnUrls();
		this.adChoicesPlacement = builder.getAdChoicesPlacement();
		this.mediaAspectRatio = builder.getMediaAspectRatio();
		this.requestMultipleImages = builder.getRequestMultipleImages();
		this.imageOrientation = builder.getImageOrientation();
		this.videoOptions = builder.getVideoOptions();
		this.startMuted = builder.getStartMuted();
	}
	
	public int getImageOrientation()
	{
		return imageOrientation;
	}
	
	public int getAdChoicesPlacement()
	{
		return adChoicesPlacement;
	}
	
	public int getMediaAspectRatio()
	{
		return mediaAspectRatio;
	}
	
	public x_2 getVideoOptions()
	{
		return videoOptions;
	}
	
	public boolean getRequestMultipleImages()
	{
		return requestMultipleImages;
	}
	
	public boolean getReturnUrls()
	{
		return returnUrls;
	}
	
	public final boolean getStartMuted()
	{
		return startMuted;
	}
	
	/**
	 * Mutable and unsynchronized, so fill and build one instance from a single thread.
	 */
	public static final class Builder
	{
		private boolean returnUrls;
		private int adChoicesPlacement;
		private int mediaAspectRatio;
		private boolean requestMultipleImages;
		private x_2 videoOptions;
		private int imageOrientation;
		private boolean startMuted;
		
		/**
		 * Defaults used when a setter is never called: -1 for AdChoices placement, 1 for image
		 * orientation, 0 for media aspect ratio, false for all three flags, and a null video
		 * options reference.
		 */
		public Builder()
		{
			this.returnUrls = false;
			this.adChoicesPlacement = -1;
			this.mediaAspectRatio = 0;
			this.requestMultipleImages = false;
			this.imageOrientation = 1;
			this.startMuted = false;
		}
		
		/**
		 * Each call returns a new object holding the values set so far.
		 */
		public AdOptions build()
		{
			return new AdOptions( this, null );
		}
		
		public Builder setImageOrientation( int imageOrientation )
		{
			this.imageOrientation = imageOrientation;
			return this;
		}
		
		public Builder setAdChoicesPlacement( int adChoicesPlacement )
		{
			this.adChoicesPlacement = adChoicesPlacement;
			return this;
		}
		
		public Builder setMediaAspectRatio( int mediaAspectRatio )
		{
			this.mediaAspectRatio = mediaAspectRatio;
			return this;
		}
		
		/**
		 * Every setter returns this so calls chain, e.g. new
		 * Builder().setStartMuted(true).setReturnUrls(true).build().
		 */
		public Builder setStartMuted( boolean flag )
		{
			this.startMuted = flag;
			return this;
		}
		
		public Builder setRequestMultipleImages( boolean requestMultipleImages )
		{
			this.requestMultipleImages = requestMultipleImages;
			return this;
		}
		
		public Builder setReturnUrls( boolean returnUrls )
		{
			this.returnUrls = returnUrls;
			return this;
		}
		
		public Builder setVideoOptions( x_2 videoOptions )
		{
			this.videoOptions = videoOptions;
			return this;
		}
		
		/**
		 * These package-private getters let the AdOptions constructor read the Builder's private
		 * fields.
		 */
		final boolean getReturnUrls()
		{
			return returnUrls;
		}
		
		final int getAdChoicesPlacement()
		{
			return adChoicesPlacement;
		}
		
		final int getMediaAspectRatio()
		{
			return mediaAspectRatio;
		}
		
		final boolean getRequestMultipleImages()
		{
			return requestMultipleImages;
		}
		
		final x_2 getVideoOptions()
		{
			return videoOptions;
		}
		
		final int getImageOrientation()
		{
			return imageOrientation;
		}
		
		final boolean getStartMuted()
		{
			return startMuted;
		}
	}
	
}
