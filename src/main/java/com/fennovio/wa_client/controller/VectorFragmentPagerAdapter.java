/*
 * Pager adapter backed by an ordered list of fragments with optional titles, which can replace a
 * fragment at its current position. replaceFragment swaps the list entry, records the old fragment
 * and calls notifyDataSetChanged. The pager then queries getItemPosition, which answers
 * POSITION_NONE once for each recorded fragment, so the pager drops it and asks getItem for the
 * new fragment at that index.
 */
package com.fennovio.wa_client.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VectorFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private static final String TAG = VectorFragmentPagerAdapter.class.getSimpleName();

	Vector<Fragment> fragments = new Vector<Fragment>();

	/**
	 * Titles are keyed by fragment rather than by position, so a title follows its fragment. A
	 * fragment added without a title gets null from getPageTitle.
	 */
	HashMap<Fragment,String> title_map = new HashMap<Fragment, String>();



	/**
	 * Old fragments waiting for their single POSITION_NONE answer; each entry is removed the first
	 * time it is queried.
	 */
	List<Fragment> replaced_fragments = new ArrayList<Fragment>();

	public VectorFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	synchronized public void addFragment(Fragment frag) {
		this.fragments.add(frag);
	}

	synchronized public void addFragment(Fragment frag, String title) {
		this.addFragment(frag);
		this.title_map.put(frag, title);
	}

	@Override
	synchronized public Fragment getItem(int i) {
		return this.fragments.elementAt(i);
	}

	/**
	 * replaced fragments report POSITION_NONE once so the pager drops them
	 */
	@Override
	synchronized public int getItemPosition(Object object) {		

		// Every fragment that was not replaced keeps the base class answer.
		int ret_position = super.getItemPosition(object);		

		if (replaced_fragments.contains(object)) {
			Log.w(TAG,"hey, this fragment is weird so change it!");

			replaced_fragments.remove(object);

			return POSITION_NONE;
		}

		return ret_position;
	}


	@Override
	public int getCount() {
		return this.fragments.size();
	}

	synchronized public int getFragmentIndex(Fragment frag) {
		return this.fragments.indexOf(frag);
	}

	synchronized public void replaceFragment(Fragment old_fragment, Fragment new_fragment, String new_fragment_title) {
		Log.i(TAG, "Attempting to replace fragment "+old_fragment+" with "+new_fragment);
		// If the old fragment is not in the list, the failure is only logged and the adapter is
		// left unchanged.
		if(this.fragments.contains(old_fragment)) {
			replaced_fragments.add(old_fragment);
			Log.i(TAG, "Vector does contain old fragment.");
			int index = this.fragments.indexOf(old_fragment);
			this.fragments.set(index, new_fragment);
			// The old fragment's title entry stays in the map; only the new fragment's title is
			// added.
			this.title_map.put(new_fragment, new_fragment_title);
			notifyDataSetChanged();
		} else {
			Log.e(TAG, "Did not find old fragment");
		}
		return;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return this.title_map.get(this.getItem(position));
	}



}
