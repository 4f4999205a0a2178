/*
 * Completion screen whose message depends on which extra is present, checked in the order offpay,
 * goods, money, with the payment message as default. Its buttons open the all-orders list or the
 * main screen, and each closes this one.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * 完成页：付款成功（无参数），线下支付下单（offpay），申请退货（goods）或退款（money）之后显示
 */
public class PayFinished extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_finished);
		String text = "付款成功";
		// Only whether an extra is present is checked, and the first present one in this order
		// decides the text.
		if (getIntent().getStringExtra("offpay") != null) {
			text = "下单成功，请等待卖家确认";
		} else if (getIntent().getStringExtra("goods") != null) {
			text = "退货申请已提交，请等待卖家处理";
		} else if (getIntent().getStringExtra("money") != null) {
			text = "退款申请已提交，请等待卖家处理";
		}
		((TextView) findViewById(R.id.text)).setText(text);
		findViewById(R.id.okbtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "0");
				intent.putExtra("title", "全部订单");
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.btn_tonext).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		});
	}
}
