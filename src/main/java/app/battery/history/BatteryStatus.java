package app.battery.history;

/**
 * Current battery status and values derived from it.
 */
public interface BatteryStatus
{
	/**
	 * Value in range [0,100].
	 */
	int getPercent();

	BatterySnapshot getSnapshot();

	/**
	 * The charge state code of the current snapshot.
	 */
	int getStatusCode();

	short getVoltage();

	short getTemperature();

	long getTimeToFull();

	long getTimeRemaining();

	boolean isSynthetic();
}
