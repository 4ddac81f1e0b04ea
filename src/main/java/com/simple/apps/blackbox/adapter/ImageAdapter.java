package com.simple.apps.blackbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.activity.MultiPhotoSelectorActivity;
import com.simple.apps.blackbox.contents.ImageInfo;

import java.util.ArrayList;

/**
 * @desc 갤러리 그리드 어댑터: each cell shows the thumbnail (the file itself when the media store has
 * none) through ImageLoader, and its check box reports to the activity's setChecked.
 **/
public class ImageAdapter extends BaseAdapter {
	private MultiPhotoSelectorActivity activity;
	private ArrayList<ImageInfo> infoList;
	private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();

	public ImageAdapter(MultiPhotoSelectorActivity activity, ArrayList<ImageInfo> infoList) {
		this.activity = activity;
		this.infoList = infoList;
	}

	public void setInfoList(ArrayList<ImageInfo> infoList) {
		this.infoList = infoList;
	}

	@Override
	public int getCount() {
		return infoList == null ? 0 : infoList.size();
	}

	@Override
	public ImageInfo getItem(int position) {
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_image_grid, parent, false);
		}
		final ImageInfo info = getItem(position);

		String path = info.getThumbPath() != null ? info.getThumbPath() : info.getImagePath();
		ImageLoader.getInstance().displayImage("file://" + path, (ImageView) convertView.findViewById(R.id.imgThumb), options);

		// The listener is dropped first so a recycled cell's new state is not reported as a change.
		CheckBox chk = (CheckBox) convertView.findViewById(R.id.chkSelect);
		chk.setOnCheckedChangeListener(null);
		chk.setChecked(info.isChecked());
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				activity.setChecked(info.getId(), isChecked);
			}
		});
		return convertView;
	}

	// Drops the list and the screen, and the cached thumbnails with them.
	public void onDestory() {
		ImageLoader.getInstance().clearMemoryCache();
		infoList = null;
		activity = null;
	}
}
