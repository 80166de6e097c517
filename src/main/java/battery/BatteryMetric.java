/*
 * Identifiers for battery quantities such as level, voltage, currents, power and awake ratio.
 */
package battery;

public enum BatteryMetric {
	LEVEL,
	VOLTAGE,
	TEMPERATURE,
	LOCATION,
	BURN_RATE,
	CURRENT_AVG,
	CURRENT_NOW,
	POWER_AVG,
	POWER_NOW,
	AWAKE_RATIO
}
