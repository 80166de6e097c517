package app.charge;

import java.util.ArrayList;

import battery.BatteryReading;
import battery.BatteryRecord;
import timeline.MutableTimeline;

/**
 * Represents a list of charges for a device.
 */
public class ChargeList {

	private ArrayList<Charge> charges = new ArrayList<Charge>();
	
	/**
	 * Returns the list of current charges.
	 * 
	 * @return
	 */
	public ArrayList<Charge> getCharges() {
		return charges;
	}
	
	/**
	 * Constructs a list of charges from the snapshot series. Processing the
	 * snapshot series could be time-consuming depending on the amount of data.
	 */
	public ChargeList(final MutableTimeline timeline) {
		timeline.runWrite(new Runnable() {

			@Override
			public void run() {
				BatteryReading snapshot;
				final int n = timeline.size();
				for (int i = 0; i < n; i++) {
					snapshot = timeline.getEntryAt(i);
					// Snapshots without a valid location start no charge.
					if (!isCharging(snapshot)) {
						continue;
					}

					final Charge charge = new Charge(snapshot);

					// Stop when last snapshot is encountered:
					// 1. Overflow or
					// 2. Doesn't belong to charge period;
					// or
					// 3. Last of all snapshots (covered by 2).
					//
					// Index will be i at the end of the loop; normally
					// points to first snapshot not in charge period.
					for (; i < n && charge.continuesWith(timeline.getEntryAt(i)); i++)
						;

					// If normal finish, set timestamp of snapshot following the
					// last charge snapshot as end timestamp, otherwise re-set
					// and mark as ongoing.
					if (i < n) {
						// The closing point is the first snapshot outside the run, so its level
						// becomes the end level.
						charge.setLastSnapshot(timeline.getEntryAt(i));
						charge.setEndsAtSnapshot(true);
					} else {
						// The run reached the end of the timeline, so the final snapshot closes it
						// and the charge is marked ongoing.
						charge.setLastSnapshot(timeline.getEntryAt(i - 1));
						charge.setEndsAtSnapshot(false);
					}
					charges.add(charge);
					
					// Re-set i, otherwise the first following non-charge
					// snapshot would be skipped from inspection.
					if(i < n) {
						// Steps back so the outer i++ lands on the snapshot that ended this run.
						i--;
					}
				}
				charges.trimToSize();
			}
		});
	}

	/**
	 * Returns true if the device was charging when the current snapshot was
	 * collected.
	 */
	private boolean isCharging(BatteryRecord snapshot) {
		// each charge must have a valid location
		return snapshot.getLocation().isValid();
	}

	/**
	 * Returns the index of the charge whose [first, last) timestamp span holds the timestamp.
	 * Returns Integer.MIN_VALUE if none does, including for an empty list.
	 */
	public int findChargeIndex(long timestamp) {
		boolean found = false;
		Charge c = null;
		int i = 0;
		for (final Charge ci : charges) {
			c = ci;
			if (c.getFirstSnapshot().getTimestamp() <= timestamp
					&& timestamp < c.getLastSnapshot().getTimestamp()) {
				found = true;
				break;
			}
			i++;
		}
		
		// After a full miss, c is the last charge and i equals the list size. i-- turns i into
		// that charge's index, accepting timestamps from its start up to now.
		if(!found && c != null && c.getFirstSnapshot().getTimestamp() <= timestamp 
				&& timestamp <= System.currentTimeMillis()) {
			// check last charge case (the one that "floats" to present moment)
			found = true;
			i--;
		}
		
		return found ? i : Integer.MIN_VALUE;
	}

}
