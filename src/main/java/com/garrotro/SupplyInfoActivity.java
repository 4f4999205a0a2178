package com.garrotro;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 供应信息: NeedInfoActivity's area / kind tabs over the supply offers (TradeType 0).
 */
public class SupplyInfoActivity extends NeedInfoActivity {

	{
		tradeType = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText("供应信息");
	}
}
