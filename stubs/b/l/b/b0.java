package b.l.b;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** Shim for the shrunk name of androidx.fragment.app.FragmentPagerAdapter: c = getCount, d = getPageTitle, k = getItem. */
public abstract class b0 extends FragmentPagerAdapter {

    public b0(FragmentManager fm) {
        super(fm);
    }

    public abstract int c();

    public CharSequence d(int position) {
        return null;
    }

    public abstract Fragment k(int position);

    @Override
    public final int getCount() {
        return c();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return d(position);
    }

    @Override
    public final Fragment getItem(int position) {
        return k(position);
    }
}
