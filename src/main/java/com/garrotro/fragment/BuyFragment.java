package com.garrotro.fragment;

import android.content.Context;

/**
 * The member's own buy requests: SaleFragment's list with TradeType 1.
 */
public class BuyFragment extends SaleFragment {

	public BuyFragment() {
		tradeType = 1;
	}

	public BuyFragment(Context context) {
		super(context);
		tradeType = 1;
	}
}
