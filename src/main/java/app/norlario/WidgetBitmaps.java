package app.norlario;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import app.battery.history.BatteryStatus;
import app.collect.ReportedException;
import app.core.ErrorCode;
import app.core.ErrorReporter;
import com.cyveza.android.vellavia.ApplicationMain;
import com.cyveza.android.vellavia.R;

public abstract class WidgetBitmaps
{	
	private final static String logTag = "b";

	private static ColorMatrix sharedColorMatrix;

	private static final int GREEN = Color.rgb(0x00, 0xFF, 0x00);
	private static final int RED = Color.rgb(0xFF, 0x00, 0x00);
	private static final int YELLOW = Color.rgb(0xFF, 0xFF, 0x00);
	private static final int PINK = Color.rgb(0xFF, 0x80, 0xFF);
	private static final int BLUE = Color.rgb(40, 40, 255);

	/**
	 * A shared scratch array, so scaleSaturationValue is not safe for concurrent calls.
	 */
	private final static float[] hsvScratch = new float[3];

	abstract static class OptionsHolder
	{
		Options options = new Options();

		abstract Options getOptions();
	}

	static class DensityOptions extends OptionsHolder
	{
		DensityOptions()
		{
			// Marks decoded resources as 160 dpi so the decoder scales them to the screen density.
			options.inDensity = 160;
		}

		@Override
		Options getOptions()
		{
			return options;
		}
	}

	static class DefaultOptions extends OptionsHolder
	{
		@Override
		Options getOptions()
		{
			return options;
		}
	}

	private static OptionsHolder optionsHolder;

	private static int scaleSaturationValue(int color, float factor)
	{
		float[] hsv = hsvScratch;
		Color.colorToHSV(color, hsv);
		// The factor is a percent, so a level count of 60 scales saturation and brightness to 60%.
		hsv[1] = hsv[1] * (factor / 100);
		hsv[2] = hsv[2] * (factor / 100);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	public static Bitmap renderBitmap(BatteryStatus batteryStatus, BatteryConfig batteryConfig)
	{
		View textContainer = WidgetRenderer.inflateTextContainer(batteryStatus, batteryConfig);
		Bitmap bitmap = WidgetRenderer.renderBitmap(textContainer, batteryStatus.getStatusCode(), batteryStatus.getPercent(), batteryConfig);
		return bitmap;
	}

	/**
	 * Builds a bitmap for the specified configuration.
	 * 
	 * @param config
	 *            {@link ReadableConfig}
	 * @param status
	 *            level shown by the image, 0-100
	 * @param cpu
	 *            index of the base color used to tint the image
	 * @return {@link Bitmap} instance with the configured layout
	 */
	public static Bitmap buildWidgetBitmap(ReadableConfig config, int status, int cpu)
	{
		Bitmap bmp;
		Bitmap newBmp;

		final Context context = ApplicationMain.getInstance();
		final Resources resources = context.getResources();
		final String name = config.getName();

		// Names with this prefix load from the add-on package; if it is missing or has no
		// drawable, the built-in battery image is used.
		if (name.startsWith("xtra_"))
		{
			try
			{
				Resources xtraRes = context.getPackageManager()
						.getResourcesForApplication("com.cyveza.bsnapxtra");
				// Uses a fully qualified "package:type/name" identifier, so the type and package
				// arguments are null.
				final int id = xtraRes.getIdentifier("com.cyveza.bsnapxtra:drawable/" + name, null, null);

				if (id == 0)
				{
					bmp = loadDefaultBitmap(resources);
				} else
				{
					bmp = BitmapFactory.decodeResource(xtraRes, id, decodeOptions());
				}

			} catch (PackageManager.NameNotFoundException nnfe)
			{
				// try the default one
				bmp = loadDefaultBitmap(resources);
			}
		} else
		{
			// load the base image
			final int id = resources.getIdentifier("widget_" + name, "drawable", context.getPackageName());

			if (id == 0)
			{
				bmp = loadDefaultBitmap(resources);
			} else
			{
				bmp = BitmapFactory.decodeResource(resources, id, decodeOptions());
			}
		}

		if (bmp != null)
		{
			newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
					Bitmap.Config.ARGB_8888);

			// An optional integer resource of the same name multiplies the output density, which
			// shrinks the bitmap's drawn size by that factor.
			int multiplier = 1;

			final int id = resources.getIdentifier("widget_" + name, "integer", context.getPackageName());
			if (id != 0)
			{
				multiplier = resources.getInteger(id);
			}

			newBmp.setDensity(bmp.getDensity() * multiplier);

			// start modifying pixels of image
			Canvas c = new Canvas(newBmp);

			// get the configured color filters
			int color = foregroundColor(config, cpu);

			// Below 100 levels the image is drawn by level. At 100 or more the whole image is
			// tinted with one color.
			if (config.getLevelCount() < 100)
			{
				// draw according to level
				if (config.isOmg())
				{
					bmp = drawWithBrightness(status, bmp, c, color);
				} else
				{
					bmp = drawPartial(config, status, bmp, c, color);
				}
			} else
			{
				// draw using configured color
				// Create a ColorMatrix onto which we can record the
				// information that we want to do
				ColorMatrix matrix = colorScaleMatrix(color);

				// Create a ColorMatrixFilter initialized to the colour change
				// that we want
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

				Paint paint = new Paint();
				paint.setColorFilter(filter);

				// draw with scaled brightness and color
				c.drawBitmap(bmp, 0, 0, paint);
			}

			// Releases the decoded source; all drawing into newBmp is already done.
			bmp.recycle();
		} else
		{
			// report error
			ErrorReporter.reportException(logTag, ErrorCode.E0022
					+ "Could not build bitmap for configuration " + config,
					new ReportedException());

			try
			{
				// errors are checked in background, give some time to log
				Thread.sleep(10000);
			} catch (InterruptedException ie)
			{
				Log.e(logTag, "Interrupted while waiting error report is sent", ie);
			}
			
			newBmp = null;
		}

		return newBmp;
	}

	/**
	 * @param config
	 *            holder of the color configuration parameters
	 * @param cpu
	 *            index of the base color
	 * @return the color used to tint the widget image
	 */
	private static int foregroundColor(ReadableConfig config, int cpu)
	{
		// The alpha percent is converted to 0..255; 50 gives 127.
		return colorForMetric(cpu, config.getIdleStart(),
				config.getIdleLength(), (config.getIdleTotal() * 255) / 100);
	}

	static Area loadArea(String name)
	{
		final Context context = ApplicationMain.getInstance();
		final Resources resources = context.getResources();
		if (name.startsWith("xtra_"))
		{
			try
			{
				Resources xtraRes = context.getPackageManager()
						.getResourcesForApplication("com.cyveza.bsnapxtra");
				final int id = xtraRes.getIdentifier(name + "_area", "array", "com.cyveza.bsnapxtra");

				if (id == 0)
				{
					return loadDefaultArea(resources);
				} else
				{
					return Area.fromResources(xtraRes, id);
				}

			} catch (PackageManager.NameNotFoundException nnfe)
			{
				// try the default one
				return loadDefaultArea(resources);
			}
		} else
		{
			final int id = resources.getIdentifier("widget_" + name + "_area", "array", context.getPackageName());

			if (id == 0)
			{
				return loadDefaultArea(resources);
			} else
			{
				return Area.fromResources(resources, id);
			}
		}
	}

	static int backgroundColor(ReadableConfig config, int time)
	{
		return colorForMetric(time, config.getTimeStart(),
				config.getTimeLength(), (config.getTimeTotal() * 255) / 100);
	}

	private static ColorMatrix colorScaleMatrix(int color)
	{
		// Reuses one shared static matrix, so every result is overwritten by the next call and
		// must be consumed before then. This is not safe across threads.
		ColorMatrix matrix = sharedColorMatrix();
		matrix.setScale(Color.red(color) / 255f, Color.green(color) / 255f,
				Color.blue(color) / 255f, Color.alpha(color) / 255f);

		return matrix;
	}

	private static Bitmap drawPartial(ReadableConfig config, int status, Bitmap bmp,
			Canvas c, int color)
	{
		// draw by level using color
		Paint paint = new Paint();
		// Scales the tint by the level count as a percent, so the upper part is dimmer than the
		// lower one.
		ColorMatrix colorMatrix = colorScaleMatrix(scaleSaturationValue(color,
				config.getLevelCount()));

		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		
		status = Math.max(0, Math.min(100, status));

		// Clamps status to 0..100, then finds the cut row. At status 30 on a 200 px image, rows
		// 0..139 take the dimmed tint and the rest the full tint.
		int srcCut = bmp.getHeight() * (100 - status) / 100;
		int dstCut = c.getHeight() * (100 - status) / 100;

		c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), srcCut), new Rect(0,
				0, c.getWidth(), dstCut), paint);

		// Overwrites the shared matrix; the first filter already copied its values.
		colorMatrix = colorScaleMatrix(color);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		c.drawBitmap(bmp, new Rect(0, srcCut, bmp.getWidth(), bmp.getHeight()),
				new Rect(0, dstCut, c.getWidth(), c.getHeight()), paint);

		return bmp;
	}

	private static Bitmap drawWithBrightness(int status, Bitmap bmp,
			Canvas c, int color)
	{
		// draw using scaled brightness
		// Create a ColorMatrix onto which we can record the information
		// that we want to do,
		float brightnessFactor = status * 0.01f;
		// Alpha scales from 0.512 at 0% to 1.312 at 100%, while brightness goes from 0 to 1.
		float alphaFactor = (status + 64) * 0.008f;

		ColorMatrix matrix = new ColorMatrix(
				new float[] { brightnessFactor, 0, 0, 0, 0,

				0, brightnessFactor, 0, 0, 0,

				0, 0, brightnessFactor, 0, 0,

				0, 0, 0, alphaFactor, 0 });

		// multiply by desired color
		ColorMatrix colorScaleMatrix = colorScaleMatrix(color);
		// Applies the status scaling first, then the color tint.
		colorScaleMatrix.preConcat(matrix);

		// Create a ColorMatrixFilter initialized to the colour change
		// that we want
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorScaleMatrix);

		// Create a Paint object to which we can attach our
		// ColorMatrixColorFilter
		Paint paint = new Paint();
		paint.setColorFilter(filter);

		c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
				new Rect(0, 0, c.getWidth(), c.getHeight()), paint);
		return bmp;
	}

	private static ColorMatrix sharedColorMatrix()
	{
		if (sharedColorMatrix == null)
		{
			sharedColorMatrix = new ColorMatrix();
		}

		return sharedColorMatrix;
	}

	private static Options decodeOptions()
	{
		return currentOptionsHolder().getOptions();
	}

	private static OptionsHolder currentOptionsHolder()
	{
		if (optionsHolder == null)
		{
			// Density fields exist only on newer API levels, so older versions decode without a
			// density.
			if (ApplicationMain.sdkVersion > 3)
			{
				optionsHolder = new DensityOptions();
			} else
			{
				optionsHolder = new DefaultOptions();
			}
		}

		return optionsHolder;
	}

	private static Bitmap loadDefaultBitmap(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.widget_battery,
				decodeOptions());
	}

	private static Area loadDefaultArea(Resources resources)
	{
		return Area.fromResources(resources, R.array.widget_battery_area);
	}

	private static int colorWithHsv(int color, int saturationPercent, int valuePercent)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Keeps only the hue of the base color and replaces saturation and value with the given
		// percents.
		hsv[1] = saturationPercent / 100f;
		hsv[2] = valuePercent / 100f;
		return Color.HSVToColor(hsv);
	}

	/**
	 * @param metricIndex
	 *            the index of the base color
	 * @param startAt
	 *            saturation, value between 0 and 100
	 * @param rangeSize
	 *            brightness, value between 0 and 100
	 * @param alpha
	 *            value between 0x00 and 0xFF
	 * @return the configured color for the requested index, alpha value
	 *         is not related to metric value
	 */
	private static int colorForMetric(int metricIndex, int startAt, int rangeSize,
			int alpha)
	{
		int color = 0;
		// Indexes 0..4 map to green, blue, yellow, red and pink. Any other index leaves the color
		// at 0, giving black with the requested alpha.
		switch(metricIndex)
		{
		case 0:
			color = colorWithHsv(GREEN, startAt, rangeSize);
			break;
		case 1:
			color = colorWithHsv(BLUE, startAt, rangeSize);
			break;
		case 2:
			color = colorWithHsv(YELLOW, startAt, rangeSize);
			break;
		case 3:
			color = colorWithHsv(RED, startAt, rangeSize);
			break;
		case 4:
			color = colorWithHsv(PINK, startAt, rangeSize);
			break;
		}
		
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

}
