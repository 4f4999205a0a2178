package com.garrotro.secondhand;

import android.app.Activity;
import android.os.Bundle;

public class SecondHandList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
