/*
 * Orders AppUsage entries from most to least traffic, counting only the technology selected in the
 * fragment's technology field. That field is read on every compare, so changing it between sorts
 * changes the order.
 */
package app.myapps.usage;

import app.myapps.usage.DataUsageFragment.AppUsage;
import app.myapps.usage.DataUsageFragment.TechnologyFilter;

import java.util.Comparator;

public class DataUsageComparator implements Comparator {
    public final DataUsageFragment model;

    public DataUsageComparator(DataUsageFragment _model) {
        model = _model;
    }

    @Override
    public int compare(Object object1, Object object2) {
		// Sorts by the total traffic of the selected technology, largest first.
        AppUsage app1 = (AppUsage)object1;
        AppUsage app2 = (AppUsage)object2;
		Long traffic1 = 0l;
		Long traffic2 = 0l;
		// WIFI_CELLULAR passes both checks below and adds mobile and wifi traffic; CELLULAR_ONLY
		// or WIFI_ONLY adds just one group; any other value leaves both totals at 0, so all
		// entries compare equal.
		TechnologyFilter filter = TechnologyFilter.WIFI_CELLULAR;
		if (model.technology == TechnologyFilter.CELLULAR_ONLY || model.technology == filter) {
			// Foreground, background and their roaming counterparts are summed, e.g. 100
			// foreground plus 50 background gives 150.
			traffic1 = traffic1 + app1.mobileForeground + app1.roamingMobileForeground + app1.mobileBackground + app1.roamingMobileBackground;
			traffic2 = traffic2 + app2.mobileForeground + app2.roamingMobileForeground + app2.mobileBackground + app2.roamingMobileBackground;
		}
		if (model.technology == TechnologyFilter.WIFI_ONLY || model.technology == filter) {
			traffic1 = traffic1 + app1.wifiForeground + app1.roamingWifiForeground + app1.wifiBackground + app1.roamingWifiBackground;
			traffic2 = traffic2 + app2.wifiForeground + app2.roamingWifiForeground + app2.wifiBackground + app2.roamingWifiBackground;
		}
		// The operands are swapped for descending order: traffic1 150 and traffic2 300 give a
		// positive result, placing app2 first.
		return traffic2.compareTo(traffic1);
    }

}
