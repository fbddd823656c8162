package com.dornetix.footPoint.ui;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pairs fragments with titles by position. titles must have at least as many entries as fragments,
 * or getPageTitle throws.
 */
public class FragmentTitlePagerAdapter extends FragmentPagerAdapter {
	private String[] titles = new String[0];
	List<Fragment> fragments;
	
	public FragmentTitlePagerAdapter(FragmentManager fm, 
			Context context, List<Fragment> fragments, String[] titles) {
		super(fm);
		
		this.titles = titles;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
