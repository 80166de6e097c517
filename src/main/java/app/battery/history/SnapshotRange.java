/*
 * Tracks a span of snapshot ids and the sub-intervals of it that are still missing, and picks
 * which of them to load next. The interval set starts as the whole span. addInterval subtracts
 * covered parts, extendTo adds newly reached ids at either end, and isFull is true once nothing is
 * left. findInterval picks the largest missing interval, or one at or before a selected id. It
 * then trims that interval to its last expectedCount ids, or about a third of that while an id is
 * selected.
 */
package app.battery.history;

import java.util.HashSet;

import app.ranges.Interval;
import app.ranges.IntervalSet;
import gnu.trove.list.array.TLongArrayList;
import timeline.MutableTimeline;

public final class SnapshotRange
{
    /**
     * Inclusive bounds of the span; extendTo moves them outward.
     */
    int firstId;

    int lastId;

    int expectedCount;

    private IntervalSet intervals;

    /**
     * Fixed from the constructor bounds and not updated by extendTo; for example first 10 and last
     * 19 give 10.
     */
    private final int size;

    private MutableTimeline source;

    private TLongArrayList dataset;

    /**
     * -1 means no id is selected.
     */
    private int selectedIndex = -1;

    public SnapshotRange(int first, int last, int expectedCount, HashSet<String> ids)
    {
        this.firstId = first;
        this.lastId = last;
        this.size = last - first + 1;
        this.intervals = new IntervalSet(new Interval(first, last));
        this.expectedCount = expectedCount;
        this.ids = ids;
    }

    /**
     * Start of a window that ends at end, holds at most shownSize ids and never goes below start.
     * For example, with expectedCount 30 and no selection, start 0 and end 99 give max(0, 70) =
     * 70. With a selection, shownSize is 30/3+1 = 11, which gives 89.
     */
    private int clampToWindow(int start, int end)
    {
        int shownSize = (selectedIndex == -1) ? expectedCount : (expectedCount / 3 + 1);
        return Math.max(start, end - shownSize + 1);
    }

    /**
     * The array is built from the set on the first call and then reused; null when no set was
     * given.
     */
    public String[] getIds()
    {
        if (ids == null)
        {
            return null;
        }

        if (idArray == null)
        {
            idArray = new String[ids.size()];

            ids.toArray(idArray);
        }
        return idArray;
    }

    public Interval getBestInterval()
    {
        return findInterval(false);
    }

    /**
     * If the selected id lies in a missing interval, the window ends at that id. Otherwise the
     * nearest interval ending before it is used. If there is none, the search is repeated as if
     * nothing were selected. Null comes back when the set yields no largest interval.
     */
    public Interval findInterval(boolean allowUnselected)
    {
        if (selectedIndex == -1 || allowUnselected)
        {
            Interval largest = intervals.getLargest();
            if (largest == null)
            {
                return null;
            }

            return new Interval(clampToWindow(largest.getLow(), largest.getHigh()), largest.getHigh());
        }
        else
        {
            Interval selected = intervals.findRange(selectedIndex);
            if (selected != null)
            {
                return new Interval(clampToWindow(selected.getLow(), selectedIndex), selectedIndex);
            }
            else
            {
                Interval before = intervals.findRangeEndingBefore(selectedIndex);
                if (before != null)
                {
                    return new Interval(clampToWindow(before.getLow(), before.getHigh()), before.getHigh());
                }
                else
                {
                    return findInterval(true);
                }
            }
        }
    }

    public int getFirst()
    {
        return firstId;
    }

    public int getLast()
    {
        return lastId;
    }

    public int getExpectedCount()
    {
        return expectedCount;
    }

    public MutableTimeline getSource()
    {
        return this.source;
    }

    public int getSize()
    {
        return this.size;
    }

    public TLongArrayList getDataset()
    {
        return this.dataset;
    }

    /**
     * Removes the given interval from the still-missing set, so findInterval no longer picks those
     * ids.
     */
    public void addInterval(Interval interval)
    {
        this.intervals.subtract(new IntervalSet(interval));
    }

    public boolean isFull()
    {
        return intervals.isEmpty();
    }

    public void clearSelection()
    {
        selectedIndex = -1;
    }

    public void setSelected(int id)
    {
        selectedIndex = id;
    }

    public void setExpectedCount(int expectedCount)
    {
        this.expectedCount = expectedCount;
    }

    public void setSource(MutableTimeline source)
    {
        this.source = source;
    }

    public void setDataset(TLongArrayList dataset)
    {
        this.dataset = dataset;
    }

    /**
     * An id beyond either end adds the gap up to it as missing and moves that bound; an id inside
     * the span changes nothing. For example, span 10..19 and id 25 adds 20..25 and sets lastId to
     * 25.
     */
    public void extendTo(BatterySnapshot snapshot)
    {
        int id = snapshot.getId();

        if (id > lastId)
        {
            this.intervals = IntervalSet.union(this.intervals, new IntervalSet(new Interval(lastId + 1, id)));
            lastId = id;
        }
        else if (id < firstId)
        {
            this.intervals = IntervalSet.union(this.intervals, new IntervalSet(new Interval(id, firstId - 1)));
            firstId = id;
        }
    }

    @Override
    public String toString()
    {
        return "From " + firstId + " to " + lastId + ". Expected snapshot count : " + expectedCount + ".";
    }

    private String[] idArray;

    final HashSet<String> ids;
}
