/*
 * Shows a sale tab and a buy tab, each backed by a fragment in R.id.id_content, and both fragments
 * get the login name as the "name" argument. setDefaultFragment adds only the sale fragment at
 * start. The buy fragment is created there but only added by switchFragment the first time its tab
 * is chosen. After that, tab clicks just hide one fragment and show the other. A separate button
 * opens ReleaseActivity when the "islogin" preference is set and the login screen otherwise.
 */
package com.garrotro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotro.fragment.BuyFragment;
import com.garrotro.fragment.SaleFragment;

public class FaBuActivity extends FragmentActivity implements View.OnClickListener{
	private LinearLayout lSale, lBuy;
	private TextView tvSale, tvBuy;
	private ImageView img_buy,img_sale;
	private SaleFragment mSale;
	private BuyFragment mBuy;
	/**
	 * name is the stored login name read in initView and handed to both fragments through a shared
	 * Bundle.
	 */
	private String memberId,name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fabu);
		initView();
	}

	private void initView() {
		name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		tvSale=(TextView) findViewById(R.id.id_tv_sale);
		tvBuy=(TextView) findViewById(R.id.id_tv_buy);
		lSale=(LinearLayout) findViewById(R.id.id_layout_sale);
		lBuy=(LinearLayout) findViewById(R.id.id_layout_buy);
		img_buy=(ImageView) findViewById(R.id.id_buy);
		img_sale=(ImageView) findViewById(R.id.id_sale);
		// The sale tab starts highlighted because the sale fragment is the one shown by default.
		tvSale.setTextColor(Color.parseColor("#52b488"));
		lSale.setOnClickListener(this);
		lBuy.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((LinearLayout)findViewById(R.id.ll_fabu2)).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The login flag is read again on every click, so a login made after this screen
				// opened is picked up.
				if (PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean(
						"islogin", false)) {// 是否登录
					Intent intent= new Intent(FaBuActivity.this,ReleaseActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(
							getApplicationContext(), UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
		setDefaultFragment();
	}

	private void setDefaultFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Fragments are looked up by their class-name tag, the same tag used when adding them, so
		// one the manager already holds is reused rather than added twice.
		mSale = (SaleFragment) fm.findFragmentByTag(SaleFragment.class.getName());
		mBuy = (BuyFragment) fm.findFragmentByTag(BuyFragment.class.getName());
		Bundle b = new Bundle();
		b.putString("name", name);
		if (mSale == null) {
			mSale = new SaleFragment(getApplicationContext());
			mSale.setArguments(b);
			transaction.add(R.id.id_content, mSale, SaleFragment.class.getName());
		} else {
			transaction.show(mSale);
		}
		// When absent, the buy fragment is only constructed and given its arguments; it stays out
		// of the manager until switchFragment adds it.
		if (mBuy == null) {
			mBuy=new BuyFragment(getApplicationContext());
			mBuy.setArguments(b);
		} else {
			// An existing buy fragment is hidden so that only the sale content is visible.
			transaction.hide(mBuy);
		}
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_layout_sale:
			// Each tab click recolours both labels and swaps the indicator images before
			// switching, keeping the tab strip in step with the visible fragment.
			tvSale.setTextColor(Color.parseColor("#52b488"));
			tvBuy.setTextColor(Color.parseColor("#7e7e7e"));
			img_buy.setVisibility(View.INVISIBLE);
			img_sale.setVisibility(View.VISIBLE);
			switchFragment(mBuy, mSale);
			break;
		case R.id.id_layout_buy:
			tvBuy.setTextColor(Color.parseColor("#52b488"));
			tvSale.setTextColor(Color.parseColor("#7e7e7e"));
			img_sale.setVisibility(View.INVISIBLE);
			img_buy.setVisibility(View.VISIBLE);
			switchFragment(mSale, mBuy);
			break;
			

		}
	}

	/**
	 * Hides from, then either adds to under its class-name tag the first time or just shows it
	 * when already added. If either fragment is null, nothing changes.
	 */
	public void switchFragment(Fragment from, Fragment to) {
		if (from == null || to == null)
			return;
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		if (!to.isAdded()) {
			transaction.hide(from).add(R.id.id_content, to, to.getClass().getName()).commit();
		} else {
			transaction.hide(from).show(to).commit();
		}
	}
}
