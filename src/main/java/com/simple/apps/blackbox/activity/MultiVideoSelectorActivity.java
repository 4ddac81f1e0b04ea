package com.simple.apps.blackbox.activity;

import android.provider.MediaStore;

import com.simple.apps.blackbox.utils.MediaScanUtils;

/**
 * @desc 동영상 목록: MultiPhotoSelectorActivity over the media store's videos (video thumbnails, "video/*"
 * viewer and share, video scan on delete).
 **/
public class MultiVideoSelectorActivity extends MultiPhotoSelectorActivity {
	{
		mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		thumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		thumbIdColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
		mimeType = "video/*";
	}

	@Override
	protected void deleteScan(String[] paths) {
		MediaScanUtils.deleteVideoScan(this, paths);
	}
}
