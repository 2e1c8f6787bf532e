package pl.obvidor.wpam.pastseeing.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter over a list of fragments; pages are counted and served from that list, and new
 * pages are appended with addItem.
 */
public class SearchPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * This is the caller's list, not a copy, so changes made through either side show in both.
     */
    private List<Fragment> mFragments;

    public SearchPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        mFragments = fragments;
    }

    public void addItem(Fragment fragment) {
        // The pager sees the new page only after notifyDataSetChanged is called on this adapter.
        mFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie in 0..getCount()-1.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
