/*
 * Shows a grid of ten fixed avatar images and returns the chosen one to the caller. Each address
 * goes through HostUtil.url before it is wrapped in an ImageAndUrl. A tap puts that item's headUrl
 * into the "data" extra, sets RESULT_OK and finishes the activity, so the caller reads the URL in
 * onActivityResult.
 */
package com.telmetia.app.view.settings;

import com.telmetia.app.util.HostUtil;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.altario.app.util.DownloadUtil;
import com.telmetia.app.R;
import com.telmetia.app.entity.ImageAndUrl;
import com.telmetia.app.view.BaseRunnerActivity;

import java.util.ArrayList;
import java.util.List;

public class HeadGridActivity extends BaseRunnerActivity {

	private List<ImageAndUrl> headList;
	private ImagesAdapter mImagesAadapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_grid);

		// The list order fixes the grid order: five male heads, then five female heads.
		headList = new ArrayList<>();
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_male_1.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_male_2.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_male_3.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_male_4.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_male_5.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_female_1.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_female_2.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_female_3.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_female_4.png")));
		headList.add(new ImageAndUrl(HostUtil.url("http://203.0.113.10/pberServer/images/head/head_female_5.png")));

		mImagesAadapter = new ImagesAdapter(getContext());
		GridView gv = (GridView) findViewById(R.id.gridView);
		gv.setAdapter(mImagesAadapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
				// position indexes headList directly, since the adapter has no filtering or
				// sorting.
				ImageAndUrl iu = mImagesAadapter.getItem(position);
				Intent i = new Intent();
				i.putExtra("data", iu.headUrl);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	/**
	 * Inner class, so it reads the activity's headList directly; the list must be filled before
	 * the adapter is attached.
	 */
	public class ImagesAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImagesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return headList.size();
		}

		public ImageAndUrl getItem(int position) {
			return headList.get(position);
		}

		/**
		 * The position doubles as the id, which is passed to onItemClick as index.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is created on every call; convertView is not used.
			ImageView iv = new ImageView(getContext());
			ImageAndUrl b = headList.get(position);
			// head_default is passed for all three resource arguments, so every placeholder or
			// fallback shows the default head.
			DownloadUtil.loadImage(iv, b.headUrl, R.mipmap.head_default, R.mipmap.head_default, R.mipmap.head_default);
			return iv;
		}

	}

}
