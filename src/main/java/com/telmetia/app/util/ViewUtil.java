/*
 * Small UI helpers shared across screens: the sex icon, the rank badge, and two launchers. The
 * launchers open a member's home screen or sport-data screen and pass the member's identity as
 * Intent extras.
 */
package com.telmetia.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmetia.app.R;
import com.telmetia.app.view.UserHomeActivity;
import com.telmetia.app.view.sport.UserDataActivity;

public class ViewUtil {

	/** 前三名的图标颜色：金、银、铜 */
	private static final int[] RANK_COLORS = { 0xFFFFC107, 0xFFB0B0B0, 0xFFCD7F32 };

	/** 性别图标："1"为男，其他为女 */
	public static void setSexUI(ImageView iv, String sex) {
		if ("1".equals(sex)) {
			iv.setImageResource(R.mipmap.icon_sex_male);
		} else {
			iv.setImageResource(R.mipmap.icon_sex_female);
		}
	}

	/** 排名：前三名显示图标，其他显示数字 */
	public static void setRankNum(int rank, ImageView icon, TextView text) {
		// Ranks 1 to 3 index RANK_COLORS at rank - 1, so rank 2 uses the second color. Zero,
		// negative ranks and anything above 3 fall through to plain text.
		if (rank >= 1 && rank <= 3) {
			// A filled 40 by 40 oval serves as the badge. The icon and text visibilities are
			// flipped together so that only one of them shows.
			ShapeDrawable d = new ShapeDrawable(new OvalShape());
			d.getPaint().setColor(RANK_COLORS[rank - 1]);
			d.setIntrinsicWidth(40);
			d.setIntrinsicHeight(40);
			icon.setImageDrawable(d);
			icon.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			text.setText(String.valueOf(rank));
		}
	}

	/** 用户主页 */
	public static void toUserHomeActivity(Context ctx, String name, String memberId) {
		// The extra keys name and memberId must match what UserHomeActivity reads. Renaming one
		// here means changing it there too.
		Intent i = new Intent(ctx, UserHomeActivity.class);
		i.putExtra("name", name);
		i.putExtra("memberId", memberId);
		ctx.startActivity(i);
	}

	/** 用户的运动数据 */
	public static void toUserData(Context ctx, String name, String memberId, String headUrl, String sex) {
		// This launcher also passes sex and headUrl, in addition to the name and memberId that
		// toUserHomeActivity sends.
		Intent i = new Intent(ctx, UserDataActivity.class);
		i.putExtra("memberId", memberId);
		i.putExtra("sex", sex);
		i.putExtra("name", name);
		i.putExtra("headUrl", headUrl);
		ctx.startActivity(i);
	}
}
