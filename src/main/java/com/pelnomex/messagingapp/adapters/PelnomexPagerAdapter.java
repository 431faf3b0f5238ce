package com.pelnomex.messagingapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over a fixed set of fragments, in the order given: page i is fragments[i], so a tab's
 * position is its page index. Tab titles are set by the callers on their TabLayout.
 */
public class PelnomexPagerAdapter extends FragmentStatePagerAdapter {

    private final Fragment[] fragments;

    public PelnomexPagerAdapter(FragmentManager fm, Fragment... fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
