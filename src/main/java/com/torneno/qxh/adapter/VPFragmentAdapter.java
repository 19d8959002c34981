package com.torneno.qxh.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments. The legacy behaviour keeps setUserVisibleHint
 * calls, which the Unity page reacts to.
 */
public class VPFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList;

    public VPFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }
}
