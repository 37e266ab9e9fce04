/*
 * Popup that shows a ListView of strings and reports a tapped row's text and position to a
 * registered listener. The strings are supplied later through setmStringList, which refreshes the
 * list. Until then the adapter reports zero rows.
 */
package com.nordatra.odm.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordatra.eseeplugin.utils.MResource;

import java.util.ArrayList;

public class RollPopuWindows extends PopupWindow
{

	private Context mContext;
	private ListView mListView;
	private MyAdapter mMyAdapter;

	private ArrayList<String> mStringList;

	private MyRollPopuListListener mRollPopuListListener;

	public RollPopuWindows(Context context, int width, int height)
	{
		super(width, height);

		this.mContext = context;
		this.mListView = new ListView(context);
		mMyAdapter = new MyAdapter();
		mListView.setAdapter(mMyAdapter);
		// A one-pixel divider between rows.
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(mListItemClickListener);
		setContentView(mListView);
	}

	public void setmStringList(ArrayList<String> list)
	{
		// The caller's list is kept by reference; later edits to it appear only after the adapter
		// is notified again, for example by calling this setter again.
		this.mStringList = list;
		mMyAdapter.notifyDataSetChanged();
	}

	public void setOnRollPopuListItemListener(MyRollPopuListListener ls)
	{
		this.mRollPopuListListener = ls;
	}

	// 设置listView的item单击事件
	AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id)
		{
			// With no listener registered, taps on a row do nothing.
			if (mRollPopuListListener != null)
			{
				mRollPopuListListener.onRollPopuListListener(
						mStringList.get(position), position);
			}

		}
	};

	// 自定义的listview的适配器
	class MyAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// A null list shows as an empty list instead of throwing.
			return mStringList == null ? 0 : mStringList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mStringList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The context must be an Activity, or this cast throws.
			LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
			// A new row view is inflated on every call and convertView is ignored, which is why
			// the ViewHolder lint warning is suppressed.
			TextView v = (TextView) mInflater.inflate(
					MResource.getIdByName(mContext, "layout", "roll_list_textview"), null);
			v.setText(mStringList.get(position));
			return v;
		}

	}

	// 自定义监听器接口
	public interface MyRollPopuListListener
	{
		void onRollPopuListListener(String item, int position);
	}

}
