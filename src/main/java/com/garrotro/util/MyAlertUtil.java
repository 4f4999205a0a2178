/*
 * Shows a two-button dialog asking the user to create a resume. Confirming dismisses it and opens
 * JobAddResume; cancelling only dismisses it.
 */
package com.garrotro.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.garrotro.R;
import com.garrotro.findjob.JobAddResume;

/**
 * 提示框工具
 */
public class MyAlertUtil {
	/**
	 * 当前用户还没有简历：提示创建，确定后进入创建简历页面
	 */
	public static void createResume(final Activity activity) {
		// The layout must contain views with the ids confirm and cancel, or findViewById returns
		// null and setting the listener throws.
		final Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(R.layout.job_create_resume_dialog);
		dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.startActivity(new Intent(activity, JobAddResume.class));
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
