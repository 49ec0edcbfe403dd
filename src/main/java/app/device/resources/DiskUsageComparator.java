/*
 * Orders ProcessInfo objects by used disk storage, largest first unless ascending is true; both
 * arguments are cast, so any other element type throws ClassCastException.
 */
package app.device.resources;

import ch.dorlevan.meltemex.lib.ProcessInfo;

import java.util.Comparator;

/**
 * @TODO: change to static?
 */
public class DiskUsageComparator implements Comparator {
	public final boolean ascending;

    public DiskUsageComparator(AppsResourcesFragment appsResourcesFragment, boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        ProcessInfo pi1 = (ProcessInfo) lhs;
        ProcessInfo pi2 = (ProcessInfo) rhs;

        // A null storage value counts as 0, so such processes sort as the smallest.
        long p1val = pi1.getUsedDiskStorage() != null? pi1.getUsedDiskStorage() : 0;
        long p2val = pi2.getUsedDiskStorage() != null? pi2.getUsedDiskStorage() : 0;

        if (p1val > p2val) {
            return (ascending? 1 : -1);
        } else if (p1val < p2val) {
            return (ascending? -1 : 1);
        }

        return 0;
    }
}
