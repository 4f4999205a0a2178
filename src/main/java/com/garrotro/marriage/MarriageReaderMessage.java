package com.garrotro.marriage;

import android.app.Activity;
import android.os.Bundle;

public class MarriageReaderMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
