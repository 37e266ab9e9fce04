/*
 * Holds one bottom-bar icon and routes its clicks to the adapter's shared listener.
 */
package com.nordatra.odm.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.nordatra.eseeplugin.utils.MResource;

class BottomBarViewHolder extends RecyclerView.ViewHolder {
	public ImageView mImageView = null;

	public BottomBarViewHolder(View itemView,Context context, View.OnClickListener mRecyclerListener) {
		super(itemView);
		mImageView = (ImageView) itemView.findViewById(MResource.getIdByName(context, "id", "bottom_bar_icon"));
		mImageView.setOnClickListener(mRecyclerListener);
		// The tag points back to the row's root view, so the shared click listener can tell which
		// row's icon was tapped.
		mImageView.setTag(itemView);
	}
}
