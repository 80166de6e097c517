package app.norlario;

/**
 * Enumeration of information metrics that can be displayed using the widget
 *
 */
public enum Metric
{
	/** Battery level. */
	LEVEL(300, "l"),
	/** Duration. */
	DURATION(200, "d"),
	/** Battery temperature. */
	TEMPERATURE(150, "t"),
	/** Battery voltage. */
	VOLTAGE(150, "v"),
	/** Time. */
	TIME(200, "T");

	private final static String TAG = Metric.class.getSimpleName();

	private final String key;
	private final int weight;

	// no initializer: the constants add their weights before static fields are initialized
	private static int totalWeight;

	private static void addWeight(int value)
	{
		totalWeight += value;
	}

	/**
	 * Calculates the assigned screen share of this metric.
	 * 
	 * @param pieSize
	 *            size of the displayed info
	 * @param config
	 *            configuration holding the metric weight values
	 * 
	 * @return share of this metric, relative to the enabled metrics
	 */
	private int share(int pieSize, ReadableConfig config)
	{
		int denominator = sumEnabledWeights(config);

		// check zero divide to avoid problems when all metrics are disabled
		if (denominator == 0)
		{
			return 0;
		}

		// Integer division truncates, so shares of enabled metrics can sum to less than pieSize.
		// With threshold 50 and weights 300, 200, 150, level gets 50*300/650 = 23.
		int value = pieSize * config.getMetricValue(this) / denominator;

		return value;
	}

	private static int sumEnabledWeights(ReadableConfig config)
	{
		int denominator = 0;
		for (Metric m : Metric.values())
		{
			if (config.isEnabled(m))
			{
				denominator += config.getMetricValue(m);
			}
		}

		return denominator;
	}

	public static int getTotalWeight()
	{
		return totalWeight;
	}

	/**
	 * Adds each weight to totalWeight, which ends at 300+200+150+150+200 = 1000.
	 */
	Metric(int share, String key)
	{
		this.weight = share;
		this.key = key;
		addWeight(share);
	}

	public int getIndex()
	{
		return ordinal();
	}

	public int getWeight()
	{
		return weight;
	}

	public int valueFor(ReadableConfig config)
	{
		int value = 0;

		// The threshold is the total split among enabled metrics; a disabled metric always gets 0.
		final int THRESHOLD = config.getThreshold();

		// Check if the Metric is enabled, otherwise return value 0
		if (config.isEnabled(this))
		{
			value = this.share(THRESHOLD, config);
		}

		return value;
	}
}
