/*
 * Round start button that shows a spinning outer arc while in progress. startProgress and
 * resetProgress set or clear mInProgress. mTick advances the angle and reposts itself on the
 * view's handler only while that flag is set. onDraw reads the flag and the angle to draw the arc
 * and choose the label.
 */
package com.telmetia.app.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 首页圆形开始按钮：连接跑步机时外圈转动
 */
public class CircleProgressView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private boolean mInProgress;
	private int mAngle;

	/**
	 * Each tick adds 10 degrees every 50 ms, so one full turn takes 36 ticks, about 1.8 seconds.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Once the flag is cleared the tick stops reposting, so the loop ends by itself.
			if (mInProgress) {
				mAngle = (mAngle + 10) % 360;
				invalidate();
				postDelayed(this, 50);
			}
		}
	};

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 开始转动 */
	public void startProgress() {
		// Removing any queued tick first keeps repeated calls from running two loops at double
		// speed.
		removeCallbacks(mTick);
		mInProgress = true;
		post(mTick);
	}

	/** 停止并复位 */
	public void resetProgress() {
		mInProgress = false;
		mAngle = 0;
		removeCallbacks(mTick);
		invalidate();
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// All sizes scale with the smaller side. For a 240 px square, stroke is 20, the ring
		// radius is 100 and the filled disc radius is 80.
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 12;
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - stroke;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.rgb(230, 60, 60));
		canvas.drawCircle(cx, cy, r - stroke, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, mPaint);
		if (mInProgress) {
			mRect.set(cx - r, cy - r, cx + r, cy + r);
			mPaint.setColor(Color.rgb(230, 60, 60));
			// A 90-degree red arc starting at mAngle is drawn over the gray ring, using the same
			// stroke width.
			canvas.drawArc(mRect, mAngle, 90, false, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(size / 6);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The baseline is pushed down by size/18 so the label sits near the vertical centre.
		canvas.drawText(mInProgress ? "连接中" : "开始", cx, cy + size / 18, mPaint);
	}
}
