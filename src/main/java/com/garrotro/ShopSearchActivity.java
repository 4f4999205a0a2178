package com.garrotro;

import android.app.Activity;
import android.os.Bundle;

public class ShopSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
