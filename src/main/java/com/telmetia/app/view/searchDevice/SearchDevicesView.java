/*
 * Radar-style view that toggles searching on each tap. The click listener flips isSearching,
 * redraws and reports the new state to the registered callback. onDraw draws three rings and,
 * while searching, a sweep sector whose angle onDraw advances itself.
 */
package com.telmetia.app.view.searchDevice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.altario.app.core.MyCallback;

/**
 * 搜索设备的雷达：搜索时扫描线转动，点击切换搜索/停止
 */
public class SearchDevicesView extends View {

	private boolean isSearching = false;
	private int mDegree = 0;
	private MyCallback<Boolean> mCallback;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SearchDevicesView(Context context) {
		// Delegating to the two-argument constructor makes sure the click listener is installed
		// whichever constructor is used.
		this(context, null);
	}

	public SearchDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearching(!isSearching);
				if (mCallback != null) {
					mCallback.onCallback(isSearching);
				}
			}
		});
	}

	/**
	 * Calling this from code does not notify the callback; only a tap does.
	 */
	public void setSearching(boolean searching) {
		isSearching = searching;
		invalidate();
	}

	public void setOnClickCallback(MyCallback<Boolean> callback) {
		mCallback = callback;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius keeps 4 px clear of the smaller half-side. A view 8 px or less on its shorter
		// side draws nothing.
		float r = Math.min(cx, cy) - 4;
		if (r <= 0) {
			return;
		}
		// 三圈雷达
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(Color.rgb(0, 160, 80));
		for (int i = 1; i <= 3; i++) {
			// Rings are drawn at one, two and three thirds of r.
			canvas.drawCircle(cx, cy, r * i / 3, mPaint);
		}
		// 扫描扇形
		if (isSearching) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(100, 0, 200, 100));
			mRect.set(cx - r, cy - r, cx + r, cy + r);
			canvas.drawArc(mRect, mDegree, 60, true, mPaint);
			// onDraw drives the animation. Each frame moves the 60-degree sector by 6 degrees and
			// schedules the next frame after 40 ms, so one turn takes 60 frames, or 2.4 seconds.
			// The loop stops once isSearching is false.
			mDegree = (mDegree + 6) % 360;
			postInvalidateDelayed(40);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(r / 5);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Text size and baseline offset both scale with r.
		canvas.drawText(isSearching ? "搜索中..." : "点击搜索", cx, cy + r / 15, mPaint);
	}

}
