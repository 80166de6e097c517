/*
 * Orders rating strings by their index in AdConfig.RATING_ORDER, so a later entry compares
 * greater; an absent string gets index -1 and sorts below every listed one.
 */
package app.adinfo;

import config.AdConfig;

import java.util.Comparator;
import java.util.List;

final class ListOrderComparator implements Comparator {
    static final ListOrderComparator INSTANCE = new ListOrderComparator();

    private ListOrderComparator() {
    }

    @Override
    public final int compare(Object o1, Object o2) {
        String s1 = (String) o2;
        String s2 = (String) o1;
        final List list = AdConfig.RATING_ORDER;
        return list.indexOf(s2) - list.indexOf(s1);
    }
}
