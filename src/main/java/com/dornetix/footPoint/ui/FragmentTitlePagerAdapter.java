package com.dornetix.footPoint.ui;

import android.content.Context;
import android.support.v4.b.aa;
import android.support.v4.b.r;
import android.support.v4.b.w;

import java.util.List;

/**
 * Pairs fragments with titles by position. titles must have at least as many entries as fragments,
 * or c throws.
 */
public class FragmentTitlePagerAdapter extends aa {
	private String[] titles = new String[0];
	List<r> fragments;
	
	public FragmentTitlePagerAdapter(w fm, 
			Context context, List<r> fragments, String[] titles) {
		super(fm);
		
		this.titles = titles;
		this.fragments = fragments;
	}

	@Override
	public r a(int position) {
		return fragments.get(position);
	}

	@Override
	public int b() {
		return fragments.size();
	}
	
	@Override
	public CharSequence c(int position) {
		return titles[position];
	}

}
