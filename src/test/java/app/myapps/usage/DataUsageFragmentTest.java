package app.myapps.usage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUsageFragmentTest {

    static String names(List<DataUsageFragment.AppUsage> apps) {
        StringBuilder out = new StringBuilder();
        for (DataUsageFragment.AppUsage app : apps) {
            out.append(app.name).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void appsAreKeptAndOrderedByTheTrafficOfTheChosenTechnology() {
        DataUsageFragment fragment = new DataUsageFragment();
        List<DataUsageFragment.AppUsage> apps = new ArrayList<DataUsageFragment.AppUsage>();
        DataUsageFragment.AppUsage video = fragment.new AppUsage();
        video.name = "Video";
        video.wifiForeground = 900;
        DataUsageFragment.AppUsage maps = fragment.new AppUsage();
        maps.name = "Maps";
        maps.mobileForeground = 100;
        maps.roamingMobileBackground = 50;
        DataUsageFragment.AppUsage mail = fragment.new AppUsage();
        mail.name = "Mail";
        mail.mobileBackground = 120;
        mail.wifiBackground = 10;
        apps.add(video);
        apps.add(maps);
        apps.add(mail);

        fragment.technology = DataUsageFragment.TechnologyFilter.CELLULAR_ONLY;
        fragment.filterAndSortApps(apps);
        assertEquals("Maps Mail", names(fragment.apps));

        fragment.technology = DataUsageFragment.TechnologyFilter.WIFI_ONLY;
        fragment.filterAndSortApps(apps);
        assertEquals("Video Mail", names(fragment.apps));

        fragment.technology = DataUsageFragment.TechnologyFilter.WIFI_CELLULAR;
        fragment.filterAndSortApps(apps);
        assertEquals("Video Maps Mail", names(fragment.apps));
    }
}
