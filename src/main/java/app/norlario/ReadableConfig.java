package app.norlario;

/**
 * Read-only view of a widget configuration used by rendering and metric sizing.
 */
public interface ReadableConfig
{
	/**
	 * Alpha of the time color, in percent. For example, 30 for 30%.
	 * @return time color alpha
	 */
	int getTimeTotal();
	
	/**
	 * Get level count
	 * @return configured levels
	 */
	int getLevelCount();
	
	/**
	 * Metric located at order.
	 * @param order zero-based layout order
	 * @return {@link Metric} displayed at order
	 */
	Metric metricAt(int order);	
	
	/**
	 * Current value of the metric
	 * 
	 * @param metric
	 *            the considered metric
	 * @return current value
	 */
	int getMetricValue(Metric metric);

	/**
	 * Total size shared among the enabled metrics
	 * 
	 * @return size to share
	 */
	int getThreshold();
	
	/**
	 * Changes the total that valueFor splits among enabled metrics.
	 */
	void setThreshold(int max);

	int getTimeLength();

	int getIdleTotal();

	int getIdleLength();

	int getIdleStart();

	boolean isEnabled(Metric metric);

	boolean isOmg();
	
	/** Saturation of the time color, in percent */
	int getTimeStart();
	
	/**
	 * Name of this configuration
	 */
	String getName();
}
