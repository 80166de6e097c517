/*
 * A Validator that also receives one complete BatterySnapshot through deliver.
 */
package vellavia.cache;

import app.battery.history.BatterySnapshot;

public interface ResultSink extends Validator {
    void deliver(BatterySnapshot reading);
}
