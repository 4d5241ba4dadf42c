package com.miretra.myevents;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.miretra.api.Globals;
import com.miretra.api.components.PhotoShareActivity;

public class PhotoShare extends PhotoShareActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init sets the content view, so it runs here. The framed photo is the file at PATH.
		String path = getIntent().getStringExtra("PATH");
		Globals.setPhotoShareBitmap(BitmapFactory.decodeFile(path));
		ContentValues cv = new ContentValues();
		cv.put("PATH", path);
		cv.put("ORIENTATION", getIntent().getStringExtra("ORIENTATION"));
		init(cv);
	}
}
