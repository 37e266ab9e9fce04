/*
 * Popup for switching the live stream between two bitrates. The SD option sends 1 and HD sends 0
 * to the connector, and the same value is stored on the container. The chosen option is drawn red
 * and the other black. Each show() recolours both from the container's stored bitrate, so the
 * colours follow a bitrate changed elsewhere.
 */
package com.nordatra.odm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordatra.eseeplugin.utils.MResource;
import com.nordatra.video.EseeVideoContainer;

public class CustomPopupWindows extends PopupWindow implements View.OnClickListener {
	private Context mContext;
	private TextView mSd;
	private TextView mHd;
	private EseeVideoContainer mEseeVideoContainer;
	public CustomPopupWindows(Context context,EseeVideoContainer videoContainer,int width,int height) {
		super(width, height);
		this.mContext = context;
		this.mEseeVideoContainer = videoContainer;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// With a null root, the layout_* attributes of the XML root are ignored; the popup size
		// comes from the constructor's width and height.
		View view = inflater.inflate(MResource.getIdByName(mContext, "layout", "bitrate_button"), null,false);
		mSd = (TextView) view.findViewById(MResource.getIdByName(mContext, "id", "live_sd"));
		// SD starts highlighted, but show() recolours both labels from the container before the
		// user sees them.
		mSd.setTextColor(Color.RED);
		mSd.setOnClickListener(this);
		mHd = (TextView)view.findViewById(MResource.getIdByName(mContext, "id", "live_hd"));
		mHd.setOnClickListener(this);
		
		Resources resources= mContext.getResources();
		Drawable drawable = resources.getDrawable(MResource.getIdByName(mContext, "drawable", "bitratechose"));
		this.setContentView(view);
		this.setBackgroundDrawable(drawable);
		// Touches outside the popup close it.
		this.setOutsideTouchable(true);
	}

	@Override
	public void onClick(View view) {
		// Matching is by view id, and each branch switches the stream, records the value,
		// recolours and dismisses.
		if(view.getId() == mSd.getId()){
			mEseeVideoContainer.mRenderer.mConnector.SwitchBitrate(mEseeVideoContainer.getVideoHandler(), 1);
			mEseeVideoContainer.setBitrate(1);
			mSd.setTextColor(Color.RED);
			mHd.setTextColor(Color.BLACK);
			dismiss();
		}
		if (view.getId() == mHd.getId()) {
			mEseeVideoContainer.mRenderer.mConnector.SwitchBitrate(mEseeVideoContainer.getVideoHandler(), 0);
			mEseeVideoContainer.setBitrate(0);
			mSd.setTextColor(Color.BLACK);
			mHd.setTextColor(Color.RED);
			dismiss();
		}
	}
	public void setSelectColor(int colorId){
	}

	public void show(View parent, int xoff, int yoff){
		super.showAsDropDown(parent, xoff,  yoff);
		// For example, getBitrate() == 1 makes SD red and HD black; a value other than 0 or 1
		// leaves both black.
		mSd.setTextColor((mEseeVideoContainer.getBitrate() == 1)?Color.RED:Color.BLACK);
		mHd.setTextColor((mEseeVideoContainer.getBitrate() == 0)?Color.RED:Color.BLACK);
	}
}
