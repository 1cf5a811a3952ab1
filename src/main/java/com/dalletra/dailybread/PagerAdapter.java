/*
 * Supplies MainActivity's tab pages to the pager. Each fragment is created lazily on first request
 * and cached in an array sized by the tab count. getItem builds pages, and instantiateItem
 * overwrites the cache with the fragment the manager actually attached. getCount reports the array
 * length, so the tab count given to the constructor bounds every position.
 */
package com.dalletra.dailybread;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalletra.dailybread.tabs.BookmarkNoteFragment;
import com.dalletra.dailybread.tabs.DBSortedFragment;
import com.dalletra.dailybread.tabs.NewBookStoreFragment;
import com.dalletra.dailybread.tabs.ReadFragment;
import com.dalletra.dailybread.tabs.TalkFragment;

/**
 * Pages of MainActivity's tabs, in tab order. Each page is made once and kept, so getItem(2)
 * always returns the store fragment that is attached to the activity.
 */
public class PagerAdapter extends FragmentPagerAdapter
{
    private final Fragment[] fragments;

    public PagerAdapter(FragmentManager fm, int numTabs)
    {
        super(fm);
        // Positions run from 0 to numTabs - 1. A position at or above numTabs makes getItem throw
        // ArrayIndexOutOfBoundsException.
        fragments = new Fragment[numTabs];
    }

    @Override
    public Fragment getItem(int position)
    {
        // A cached page is reused, so each position constructs at most one fragment per adapter.
        if (fragments[position] == null)
        {
            switch (position)
            {
                case 0:
                    fragments[position] = new ReadFragment();
                    break;
                case 1:
                    fragments[position] = new DBSortedFragment();
                    break;
                case 2:
                    fragments[position] = new NewBookStoreFragment();
                    break;
                case 3:
                    fragments[position] = new BookmarkNoteFragment();
                    break;
                // Every position past 3 becomes a TalkFragment.
                default:
                    fragments[position] = new TalkFragment();
                    break;
            }
        }
        return fragments[position];
    }

    /**
     * After the activity is recreated the fragment manager hands back its restored fragments
     * without calling getItem, so those are the ones kept.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // This also runs for fresh pages, where super calls getItem, so the cache then keeps the
        // same instance getItem made.
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount()
    {
        return fragments.length;
    }
}
