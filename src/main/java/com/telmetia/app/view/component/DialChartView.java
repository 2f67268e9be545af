/*
 * Gauge view that shows a kilometre value as a partly filled 270-degree dial, with the number, its
 * unit and a title in the centre. setCurrentScoreAndTitle stores both values and triggers a
 * redraw; onDraw reads them back.
 */
package com.telmetia.app.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.altario.app.util.NumUtil;

/**
 * 仪表盘：显示今日里程（千米）
 */
public class DialChartView extends View {

	/** 表盘满刻度（千米） */
	private static final double MAX = 10;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private double mScore;
	private String mTitle = "";

	public DialChartView(Context context) {
		super(context);
	}

	public DialChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentScoreAndTitle(double score, String title) {
		mScore = score;
		// A null title is stored as an empty string so onDraw can draw it without a null check.
		mTitle = title == null ? "" : title;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 14;
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - stroke;
		mRect.set(cx - r, cy - r, cx + r, cy + r);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.LTGRAY);
		// The gray track starts at 135 degrees, measured clockwise from three o'clock, and spans
		// 270 degrees, leaving the gap at the bottom.
		canvas.drawArc(mRect, 135, 270, false, mPaint);
		mPaint.setColor(Color.rgb(230, 60, 60));
		// The score is capped at MAX. For example, 2.5 km sweeps 270*2.5/10 = 67.5 degrees, and
		// any value of 10 or more fills the dial.
		canvas.drawArc(mRect, 135, (float) (270 * Math.min(mScore, MAX) / MAX), false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(size / 6);
		// The number shows the uncapped score, so values over 10 still print in full while the arc
		// stays full.
		canvas.drawText(NumUtil.format(mScore, 2), cx, cy, mPaint);
		mPaint.setTextSize(size / 12);
		canvas.drawText("千米", cx, cy + size / 8, mPaint);
		canvas.drawText(mTitle, cx, cy + size / 4, mPaint);
	}
}
