/*
 * Builds and shows a date dialog for a text field. The picker starts at initDate, parsed in the
 * year-month-day format with Chinese characters, and the set button writes the chosen date back to
 * the field in the same format.
 */
package com.garrotro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.garrotro.R;

/**
 * 日期选择对话框：选定的日期按“yyyy年MM月dd日”写回文本框
 */
public class DatePickDialogUtil {
	private Activity activity;
	private String initDate;

	public DatePickDialogUtil(Activity activity, String initDate) {
		this.activity = activity;
		this.initDate = initDate;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		final Calendar calendar = Calendar.getInstance();
		try {
			// If initDate is null or does not match the format, the error is logged and the picker
			// starts at today.
			calendar.setTime(sdf.parse(initDate));
		} catch (Exception e) {
			LogUtils.log("DatePickDialogUtil " + e);
		}
		View view = activity.getLayoutInflater().inflate(R.layout.job_date_pick_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);
		// Calendar and DatePicker both count months from 0, so the values pass straight through.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		// show() both displays the dialog and returns it; the title is initDate exactly as given.
		return new AlertDialog.Builder(activity).setTitle(initDate).setView(view)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						inputDate.setText(sdf.format(calendar.getTime()));
					}
				}).setNegativeButton("取消", null).show();
	}
}
