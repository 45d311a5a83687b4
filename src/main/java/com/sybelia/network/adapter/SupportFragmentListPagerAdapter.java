/*
 * Serves ViewPager pages from a list of support-library fragments, with each position mapped
 * straight to the list index and the count taken from the list size. getItemPosition returns
 * POSITION_NONE for every object.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

public final class SupportFragmentListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
    private List<Fragment> fragments;

    public SupportFragmentListPagerAdapter(final android.support.v4.app.FragmentManager fragmentManager, final List<Fragment> fragments, final Context context)
    {
        super(fragmentManager);
        this.fragments = fragments;
    }

    public Fragment getItem(final int position)
    {
        // position is not range-checked and must be below getCount.
        return this.fragments.get(position);
    }

    public int getCount()
    {
        return this.fragments.size();
    }

    public int getItemPosition(final Object o)
    {
        // Position changed, forces the pages to be recreated
        return POSITION_NONE;
    }

}
