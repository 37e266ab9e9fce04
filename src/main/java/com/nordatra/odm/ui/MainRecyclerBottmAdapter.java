/*
 * RecyclerView adapter for the bottom bar that shows one icon per drawable resource id in barr.
 * Every icon click goes to the single listener passed in.
 */
package com.nordatra.odm.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordatra.eseeplugin.utils.MResource;

public class MainRecyclerBottmAdapter extends RecyclerView.Adapter<BottomBarViewHolder> {

	private Context context;
	private int[] barr;
	private View.OnClickListener mRecyclerListener;
	private int channelCount;

	public MainRecyclerBottmAdapter(Context context, int[] barr, View.OnClickListener mRecyclerListener,int channelCount) {
		this.context = context;
		this.barr = barr;
		this.mRecyclerListener = mRecyclerListener;
		this.channelCount = channelCount;
	}

	@Override
	public int getItemCount() {
		// The row count is the array length, so barr must not be null.
		return barr.length;
	}

	@Override
	public void onBindViewHolder(BottomBarViewHolder mViewHolder, int position) {
		mViewHolder.mImageView.setImageResource(barr[position]);
	}

	@Override
	public BottomBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false gives the item its parent's layout params
        // without attaching it, which RecyclerView requires.
        View itemView = mLayoutInflater.inflate(MResource.getIdByName(context, "layout", "bottom_bar"), parent, false);
        return new BottomBarViewHolder(itemView, context,mRecyclerListener);
	}
}
