/*
 * Draws a 24-hour window centred on mCurrentTime: each FileInfo becomes a blue rectangle placed by
 * timeToX, a red line marks the centre and the time is printed beside it. Records come in through
 * reset and addFileInfoList, and their rectangles are rebuilt only by updateFileRect, which
 * setCurrentTime, reset and size changes also call. A drag shifts mCurrentTime, re-places the
 * rectangles and, when the finger lifts, reports a copy of the time.
 */
package com.nordatra.odm.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A day's timeline: the cursor stands in the middle at the current time, the records are drawn
 * where they fall, and a drag moves the timeline under the cursor.
 */
public class TimeBar extends View {
	/** Time shown across the whole width. */
	private static final long SPAN_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * Receives every touch event before the bar handles it.
	 */
	public interface OnHandTouchCallback {
		public void onHandTouchTimebar(MotionEvent e);
	}

	public interface TimePickedCallBack {
		/** The time under the cursor when a drag ends. */
		public void onTimePickedCallback(Calendar c);
	}

	/**
	 * Kept in step with mFileRects by index; both are rebuilt together in updateFileRect.
	 */
	private final List<FileInfo> mFileInfos = new ArrayList<FileInfo>();
	private final List<RectF> mFileRects = new ArrayList<RectF>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Calendar mCurrentTime = Calendar.getInstance();
	private float mLastX;
	private OnHandTouchCallback mOnHandTouchCallback;
	private TimePickedCallBack mTimePickedCallBack;

	public TimeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(24);
	}

	public void setOnHandTouchCallback(OnHandTouchCallback callback) {
		mOnHandTouchCallback = callback;
	}

	public void setTimeBarCallback(TimePickedCallBack callback) {
		mTimePickedCallBack = callback;
	}

	public void setCurrentTime(Calendar time) {
		// The clone keeps drags from changing the caller's Calendar.
		mCurrentTime = (Calendar) time.clone();
		updateFileRect();
	}

	public void reset() {
		mFileInfos.clear();
		updateFileRect();
	}

	public void addFileInfoList(List<FileInfo> list) {
		// Rectangles are not rebuilt here, so call updateFileRect or setCurrentTime afterwards for
		// the records to show.
		mFileInfos.addAll(list);
	}

	/**
	 * Places the records for the current time and width.
	 */
	public void updateFileRect() {
		mFileRects.clear();
		for (FileInfo info : mFileInfos) {
			// Rectangles may extend past either edge; drawing off the view is simply clipped.
			mFileRects.add(new RectF(timeToX(info.start), 0, timeToX(info.end), getHeight()));
		}
		invalidate();
	}

	private float timeToX(Calendar time) {
		// Example: width 1200, a time 6 hours after the current one gives 600 + 21,600,000 × 1200
		// / 86,400,000 = 900.
		return getWidth() / 2f + (time.getTimeInMillis() - mCurrentTime.getTimeInMillis())
				* getWidth() / (float) SPAN_MILLIS;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Width and height are 0 before layout, so the rectangles have to be re-placed once the
		// size is known.
		updateFileRect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
		for (RectF rect : mFileRects) {
			canvas.drawRect(rect, mPaint);
		}
		mPaint.setColor(Color.RED);
		canvas.drawRect(getWidth() / 2f - 1, 0, getWidth() / 2f + 1, getHeight(), mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawText(DateFormat.format("yyyy-MM-dd HH:mm:ss", mCurrentTime).toString(),
				getWidth() / 2f + 6, mPaint.getTextSize(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mOnHandTouchCallback != null) {
			mOnHandTouchCallback.onHandTouchTimebar(event);
		}
		// Returning true below keeps ACTION_DOWN consumed, so MOVE and UP events keep arriving.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Dragging right brings earlier times under the cursor.
			mCurrentTime.add(Calendar.MILLISECOND,
					(int) ((mLastX - event.getX()) * SPAN_MILLIS / getWidth()));
			// Example: a 100 px drag right on a 1200 px bar adds −100 × 86,400,000 / 1200 =
			// −7,200,000 ms, two hours earlier.
			mLastX = event.getX();
			updateFileRect();
			if (event.getAction() == MotionEvent.ACTION_UP && mTimePickedCallBack != null) {
				// A clone, so the receiver cannot move the bar's time.
				mTimePickedCallBack.onTimePickedCallback((Calendar) mCurrentTime.clone());
			}
			break;
		default:
			break;
		}
		return true;
	}
}
