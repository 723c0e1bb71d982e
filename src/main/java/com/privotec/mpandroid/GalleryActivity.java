package com.privotec.mpandroid;

import android.content.Intent;
import android.provider.MediaStore;

import com.privotec.mobile.core.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image; the picked image is copied to raw.jpg and then processed as a
 * camera picture.
 */
public class GalleryActivity extends CameraActivity {

	@Override
	protected Intent createIntent() {
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				// Any failure here is only printed, and the superclass still handles the result
				// with raw.jpg as it now stands.
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), "raw.jpg"));
				IOUtils.copy(in, out);
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called after the copy so that the camera processing finds the picked image in raw.jpg.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
