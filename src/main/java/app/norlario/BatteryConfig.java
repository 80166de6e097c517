package app.norlario;

import java.util.StringTokenizer;

/**
 * Holds the information metrics configuration.
 * 
 * They include values for all available metrics, and some other customization
 * options such as layout shape.
 * 
 * Instances of this class are <em>not</em> thread-safe.
 * 
 */
public final class BatteryConfig implements ReadableConfig
{
	private static final int TIME_INDEX = Metric.TIME.ordinal();
	private static final int TEMPERATURE_INDEX = Metric.TEMPERATURE.ordinal();
	private static final int LEVEL_INDEX = Metric.LEVEL.ordinal();
	private static final int VOLTAGE_INDEX = Metric.VOLTAGE.ordinal();
	private static final int DURATION_INDEX = Metric.DURATION.ordinal();

	@SuppressWarnings("unused")
	private static final String TAG = BatteryConfig.class.getSimpleName();

	/**
	 * Every per-metric array is indexed by Metric ordinal and sized to this count.
	 */
	private static final int METRIC_COUNT = Metric.values().length;
	/**
	 * Read while Metric initializes, so it is 1000. Each metric value stays within 0..TOTAL_CAP,
	 * and increase and decrease keep the sum unchanged.
	 */
	private static final int TOTAL_CAP = Metric.getTotalWeight();
	
	/**The cached encoded parameters */
	private String encodedCache;

	/** Configuration name, default "glass_battery" */
	private String styleName;

	/** Alpha of the time color, in percent. For example, 30 for 30%. */
	private int timeTotal;

	/** Saturation of the time color, in percent */
	private int timeStart;
	/** Brightness of the time color, in percent */
	private int timeLength;

	/**
	 * Idle color: total is the alpha, start and length are the saturation and
	 * brightness in HSV representation of color, all in percent
	 */
	private int idleTotal;
	private int idleStart;
	private int idleLength;

	/**
	 * Layout order of each metric. Zero-based ordering matching this
	 * configuration's {@link Metric}s ordinal.
	 */
	private int[] metricOrder;
	private int[] metricValues;

	private int levelCount;

	private final boolean[] enabledMetrics;

	private boolean omgFlag;

	private int threshold;

	public BatteryConfig()
	{
		enabledMetrics = new boolean[METRIC_COUNT];
		metricOrder = new int[METRIC_COUNT];
		metricValues = new int[METRIC_COUNT];

		// defaults
		threshold = 50;
		resetDefaults();
	}

	private int countNotEqual(int value)
	{
		int c = 0;
		for (int i = 0; i < METRIC_COUNT; i++)
		{
			if (metricValues[i] != value)
			{
				c++;
			}
		}
		return c;
	}

	/**
	 * Leaves omgFlag unchanged, so applyParams keeps a previous omg value when params have no omg
	 * key.
	 */
	private void resetDefaults()
	{
		final int DEFAULT_POSITION = 80;
		final int DEFAULT_PIE_LENGTH = 90; // 90%
		final int DEFAULT_TIME_TOTAL = 100; // 100%

		final int DEFAULT_CPU_TOTAL = 100; // 100%
		final int DEFAULT_CPU_LENGTH = 50;
		final int DEFAULT_CPU_START = 70;

		styleName = "glass_battery";

		timeStart = DEFAULT_POSITION;
		idleStart = DEFAULT_CPU_START;

		timeLength = DEFAULT_PIE_LENGTH;
		idleLength = DEFAULT_CPU_LENGTH;

		timeTotal = DEFAULT_TIME_TOTAL;
		idleTotal = DEFAULT_CPU_TOTAL;

		levelCount = 60;

		// by default show only these metrics
		enabledMetrics[TIME_INDEX] = false;
		enabledMetrics[LEVEL_INDEX] = true;
		enabledMetrics[DURATION_INDEX] = true;
		enabledMetrics[TEMPERATURE_INDEX] = true;
		enabledMetrics[VOLTAGE_INDEX] = false;

		// metric size
		for (Metric m : Metric.values())
		{
			metricValues[m.ordinal()] = m.getWeight();
		}

		// metric order
		for (Metric m : Metric.values())
		{
			// Initial layout order equals ordinal, so orders form a permutation of
			// 0..METRIC_COUNT-1.
			metricOrder[m.ordinal()] = m.getIndex();
		}
	}

	/**
	 * {@link BatteryConfig} from string parameters
	 * 
	 * @param embeddedParams
	 */
	public BatteryConfig(String embeddedParams)
	{
		this();

		parseParams(embeddedParams);
	}

	/**
	 * {@link BatteryConfig} from read-only instance
	 * 
	 * @param instance
	 *            piece to copy
	 */
	public BatteryConfig(ReadableConfig instance)
	{
		this(instance.toString());
	}

	private void parseParams(String params)
	{
		// The first token is the style name and the rest alternate key, value. A key without a
		// value throws NoSuchElementException, and a non-numeric value throws
		// NumberFormatException. Unknown keys are skipped.
		StringTokenizer st = new StringTokenizer(params, "&=?");

		if (st.hasMoreTokens())
		{
			styleName = st.nextToken();
		} else
		{
			// An empty string leaves the name null, and buildWidgetBitmap then fails on
			// name.startsWith.
			styleName = null;
		}

		String key, value;
		// get all available parameters
		while (st.hasMoreElements())
		{
			key = (String) st.nextElement();
			value = (String) st.nextElement();

			if ("ts".equals(key))
			{
				timeStart = Integer.parseInt(value);
			} else if ("tl".equals(key))
			{
				timeLength = Integer.parseInt(value);
			} else if ("tt".equals(key))
			{
				timeTotal = Integer.parseInt(value);
			} else if ("is".equals(key))
			{
				idleStart = Integer.parseInt(value);
			} else if ("il".equals(key))
			{
				idleLength = Integer.parseInt(value);
			} else if ("it".equals(key))
			{
				idleTotal = Integer.parseInt(value);
			} else if ("dt".equals(key))
			{
				enabledMetrics[TEMPERATURE_INDEX] = parseBool(value);
			} else if ("dl".equals(key))
			{
				enabledMetrics[LEVEL_INDEX] = parseBool(value);
			} else if ("dd".equals(key))
			{
				enabledMetrics[DURATION_INDEX] = parseBool(value);
			} else if ("dv".equals(key))
			{
				enabledMetrics[VOLTAGE_INDEX] = parseBool(value);
			} else if ("dT".equals(key))
			{
				enabledMetrics[TIME_INDEX] = parseBool(value);
			} else if ("dt-o".equals(key))
			{
				metricOrder[TEMPERATURE_INDEX] = Integer.parseInt(value);
			} else if ("dl-o".equals(key))
			{
				metricOrder[LEVEL_INDEX] = Integer.parseInt(value);
			} else if ("dd-o".equals(key))
			{
				metricOrder[DURATION_INDEX] = Integer.parseInt(value);
			} else if ("dv-o".equals(key))
			{
				metricOrder[VOLTAGE_INDEX] = Integer.parseInt(value);
			} else if ("dT-o".equals(key))
			{
				metricOrder[TIME_INDEX] = Integer.parseInt(value);
			} else if ("dt-s".equals(key))
			{
				metricValues[TEMPERATURE_INDEX] = Integer.parseInt(value);
			} else if ("dl-s".equals(key))
			{
				metricValues[LEVEL_INDEX] = Integer.parseInt(value);
			} else if ("dd-s".equals(key))
			{
				metricValues[DURATION_INDEX] = Integer.parseInt(value);
			} else if ("dv-s".equals(key))
			{
				metricValues[VOLTAGE_INDEX] = Integer.parseInt(value);
			} else if ("dT-s".equals(key))
			{
				metricValues[TIME_INDEX] = Integer.parseInt(value);
			} else if ("lc".equals(key))
			{
				levelCount = Integer.parseInt(value);
			} else if ("omg".equals(key))
			{
				omgFlag = parseBool(value);
			}
		}// while
	}

	private static boolean parseBool(String value)
	{
		// Only "y" is true; any other text, including "Y", is false.
		return "y".equals(value);
	}

	private static String boolToFlag(boolean b)
	{
		return (b) ? "y" : "n";
	}

	private String encodeParams()
	{
		if (encodedCache == null)
		{
			final String baseUri = styleName;

			final int ts = timeStart;
			final int tl = timeLength;
			final int tt = timeTotal;

			final int is = idleStart;
			final int il = idleLength;
			final int it = idleTotal;

			final int lc = levelCount;

			boolean[] em = enabledMetrics;
			final String fd = boolToFlag(em[DURATION_INDEX]);
			final String fl = boolToFlag(em[LEVEL_INDEX]);
			final String fv = boolToFlag(em[VOLTAGE_INDEX]);
			final String ft = boolToFlag(em[TEMPERATURE_INDEX]);
			final String fT = boolToFlag(em[TIME_INDEX]);
			final String omg = boolToFlag(omgFlag);

			// layout order
			final int od = metricOrder[DURATION_INDEX];
			final int ol = metricOrder[LEVEL_INDEX];
			final int ov = metricOrder[VOLTAGE_INDEX];
			final int ot = metricOrder[TEMPERATURE_INDEX];
			final int oT = metricOrder[TIME_INDEX];

			// layout metric values
			final int ss_d = metricValues[DURATION_INDEX];
			final int ss_l = metricValues[LEVEL_INDEX];
			final int ss_v = metricValues[VOLTAGE_INDEX];
			final int ss_t = metricValues[TEMPERATURE_INDEX];
			final int ss_T = metricValues[TIME_INDEX];

			// Output must stay readable by parseParams. "?", "&" and "=" are delimiters, so a
			// style name containing them would not round-trip.
			encodedCache = baseUri + "?" + "ts=" + ts + "&tl=" + tl + "&tt="
					+ tt + "&is=" + is + "&il=" + il + "&it=" + it + "&lc="
					+ lc + "&dd=" + fd + "&dl=" + fl + "&dv=" + fv + "&dt="
					+ ft + "&dT=" + fT + "&dd-o=" + od + "&dl-o=" + ol
					+ "&dv-o=" + ov + "&dt-o=" + ot + "&dT-o=" + oT + "&dd-s="
					+ ss_d + "&dl-s=" + ss_l + "&dv-s=" + ss_v + "&dt-s="
					+ ss_t + "&dT-s=" + ss_T + "&omg=" + omg;
		}
		return encodedCache;
	}

	/**
	 * Increase one order the value of the referenced metric.
	 * 
	 * This method will try to increase the specified value by 20 points keeping
	 * the sum of all metric values equal to the total weight. If 20 points is not
	 * possible, the method will increase the maximum possible amount of points.
	 * If no points could be taken from other metrics, no value is changed.
	 * 
	 * @param metric
	 * @return {@code true} if value was increased, {@code false} if not possible
	 */
	public boolean increase(Metric metric)
	{
		final int DECREASE_STEP = 20;
		final int index = metric.ordinal();

		// calculate the possible max increment
		int totalDelta = Math.min(DECREASE_STEP, TOTAL_CAP - metricValues[index]);

		// assign increase amount
		metricValues[index] += totalDelta;
		boolean done = totalDelta != 0;

		while (totalDelta != 0)
		{
			// Spreads the taken points evenly over the other non-zero metrics, with at least 1
			// each pass. Example: 20 split across 3 others gives 6, 6, 6, then 1, 1 in the next
			// pass.
			int increment = Math.max(1, totalDelta / (countNotEqual(0) - 1));
			for (int i = 0; i < METRIC_COUNT; i++)
			{
				// Takes no more than a metric holds, so values never go negative; the loop repeats
				// until the whole delta is covered.
				if (i != index && 0 != metricValues[i] && totalDelta != 0)
				{
					final int metricWeight = metricValues[i];
					int delta = Math.min(increment, metricWeight);

					// perform the decrement
					metricValues[i] -= delta;

					// calculate increment remaining
					totalDelta -= delta;
				}
			}
		}

		// trigger params string update
		encodedCache = null;

		return done;
	}

	public void setName(String name)
	{
		styleName = name;
		encodedCache=null;
	}

	public void setEnabled(Metric metric, boolean flag)
	{
		// Only a real change invalidates the cached encoding.
		if (enabledMetrics[metric.ordinal()] != flag)
		{
			// toggle
			enabledMetrics[metric.ordinal()] = flag;

			// trigger params string update
			encodedCache = null;
		}
	}

	public void setIdleLength(int length)
	{
		if (idleLength != length)
		{
			this.idleLength = length;
			encodedCache = null; // trigger params string update
		}
	}

	public void setIdleStart(int start)
	{
		if (idleStart != start)
		{
			this.idleStart = start;
			encodedCache = null; // trigger params string update
		}
	}

	public void setIdleTotal(int total)
	{
		if (idleTotal != total)
		{
			this.idleTotal = total;
			// trigger params string update
			encodedCache = null;
		}
	}

	public void setLevelCount(int levels)
	{
		if (levelCount != levels)
		{
			levelCount = levels;
			encodedCache = null;
		}
	}

	public void setOmg(boolean omg)
	{
		if (omgFlag != omg)
		{
			omgFlag = omg;
		}
		
		// Clears the cache even when the flag is unchanged.
		encodedCache=null;
	}

	public void setTimeLength(int length)
	{
		if (timeLength != length)
		{
			timeLength = length;
			encodedCache = null;
		}
	}

	public void setTimeStart(int start)
	{
		if (timeStart != start)
		{
			timeStart = start;
			// trigger params string update
			encodedCache = null;
		}
	}

	public void setTimeTotal(int total)
	{
		if (timeTotal != total)
		{
			this.timeTotal = total;
			// trigger params string update
			encodedCache = null;
		}
	}

	@Override
	public int getTimeTotal()
	{
		return timeTotal;
	}

	@Override
	public int getLevelCount()
	{
		return levelCount;
	}

	@Override
	public Metric metricAt(int order)
	{

		// Returns the first metric whose order matches, or null when no metric has that order.
		for (int i = 0; i < metricOrder.length; i++)
		{
			if (order == metricOrder[i])
			{
				return Metric.values()[i];
			}
		}

		return null;
	}

	@Override
	public int getMetricValue(Metric metric)
	{
		return metricValues[metric.ordinal()];
	}

	@Override
	public int getThreshold()
	{
		return threshold;
	}

	@Override
	public void setThreshold(int max)
	{
		this.threshold = max;
	}

	@Override
	public int getTimeLength()
	{
		return this.timeLength;
	}

	@Override
	public int getIdleTotal()
	{
		return this.idleTotal;
	}

	@Override
	public int getIdleLength()
	{
		return this.idleLength;
	}

	@Override
	public int getIdleStart()
	{
		return this.idleStart;
	}

	@Override
	public boolean isEnabled(Metric metric)
	{
		return enabledMetrics[metric.ordinal()];
	}

	@Override
	public boolean isOmg()
	{
		return omgFlag;
	}

	@Override
	public int getTimeStart()
	{
		return timeStart;
	}

	@Override
	public String getName()
	{
		return this.styleName;
	}

	public void applyParams(String params) {
		// Restores defaults before parsing, so keys missing from params fall back to defaults
		// rather than the previous values.
		resetDefaults();
		parseParams(params);
		encodedCache = null;
	}

	public boolean canDecrease(Metric metric)
	{
		final int index = metric.ordinal();

		// check it's not already zero
		return (0 < metricValues[index]);

	}

	/**
	 * Decrease one order the value of the referenced metric.
	 * <p>
	 * This method will try to decrease the specified value by 20 points,
	 * handing the removed points to the other metrics. If 20 points is not
	 * possible, the method will decrease the maximum possible amount of points.
	 * </p>
	 * 
	 * @param metric
	 * @return {@code true} if value was decreased, {@code false} if not possible
	 */
	public boolean decrease(Metric metric)
	{
		final int DECREASE_STEP = 20;
		final int index = metric.ordinal();

		// calculate the possible max decrement
		int totalDelta = Math.min(DECREASE_STEP, metricValues[index]);

		// assign decrease amount
		metricValues[index] -= totalDelta;
		boolean done = totalDelta != 0;

		// make deltas
		while (totalDelta != 0)
		{
			// Mirror of increase: freed points go evenly to metrics below TOTAL_CAP, at least 1
			// each pass, without pushing any above the cap.
			int increment = Math.max(1, totalDelta / (countNotEqual(TOTAL_CAP) - 1));

			for (int i = 0; i < METRIC_COUNT; i++)
			{
				if (i != index && TOTAL_CAP != metricValues[i] && 0 != totalDelta)
				{
					final int metricLeftWeight = TOTAL_CAP - metricValues[i];
					int delta = Math.min(increment, metricLeftWeight);

					// perform the increment
					metricValues[i] += delta;

					// calculate amount remaining
					totalDelta -= delta;
				}
			}
		}

		// trigger params string update
		encodedCache = null;

		return done;
	}

	public boolean canIncrease(Metric metric)
	{
		final int index = metric.ordinal();

		// check it's not already maxed out
		return (metricValues[index] < TOTAL_CAP);
	}

	public void moveUp(Metric metric)
	{
		int order = getOrder(metric);
		if (order < METRIC_COUNT - 1)
		{
			for (int i = 0; i < metricOrder.length; i++)
			{
				// Swaps with the neighbor above. This depends on orders being a permutation, or
				// several metrics could share a slot.
				if (metricOrder[i] == order + 1)
				{
					metricOrder[i] = order;
				}
			}

			// moveUp and moveDown leave the threshold untouched and keep weights tied to metrics,
			// not positions.
			metricOrder[metric.ordinal()] = order+1;

			// trigger params string update
			encodedCache = null;
		}
	}

	@Override
	public String toString()
	{
		return encodeParams();
	}

	public boolean canMoveUp(Metric metric)
	{
		if (metric == null)
		{
			return false;
		} else
		{
			return getOrder(metric) < METRIC_COUNT - 1;
		}
	}

	public void moveDown(Metric metric)
	{
		int order = getOrder(metric);
		if (order > 0)
		{
			for (int i = 0; i < metricOrder.length; i++)
			{
				// Swaps with the neighbor below, the mirror of moveUp.
				if (metricOrder[i] == order - 1)
				{
					metricOrder[i] = order;
				}
			}

			metricOrder[metric.ordinal()] = order - 1;

			// trigger params string update
			encodedCache = null;
		}
	}

	public boolean canMoveDown(Metric metric)
	{
		if (metric == null)
		{
			return false;
		} else
		{
			return getOrder(metric) > 0;
		}
	}

	public int getOrder(Metric metric)
	{
		return metricOrder[metric.ordinal()];
	}
	
}
