/*
 * A dialog for picking a start year and month that reports the choice to its host activity when OK
 * is tapped. The year picker offers the current year and the next 49 years, and the month picker
 * offers "1" to "12". Both picker callbacks write into the selectYear and selectMonth fields, and
 * the OK handler reads those fields. The host activity must implement StartDateSelectListener.
 */
package com.garrotro.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.PickerView;

import java.util.ArrayList;
import java.util.List;

public class StartDatePickFragment extends DialogFragment {
	/**
	 * These defaults are replaced in onCreateDialog with values taken from the current time.
	 */
	private String selectYear="2016";
	private String selectMonth="1";
	
	/**
	 * The OK handler delivers the month as a 1-based string, for example "3" for March.
	 */
	public interface StartDateSelectListener {
	    void StartDateSelectComplete(String year,String month);
	}
	
	PickerView year_pv;
	PickerView month_pv;
	TextView ok_tv;
	TextView cancel_tv;
	/**
	 * 是否选择了月份数据
	 */
	protected boolean isSelected=false;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.add_dialog);
	        View view = getActivity().getLayoutInflater().inflate(R.layout.datedialog,null);
	        year_pv=(PickerView) view.findViewById(R.id.year_pv);
	        month_pv=(PickerView) view.findViewById(R.id.month_pv);
	        ok_tv=(TextView) view.findViewById(R.id.ok);
	        cancel_tv=(TextView) view.findViewById(R.id.cancel);
	        List<String> yearList = new ArrayList<String>();
	        List<String> monthList = new ArrayList<String>();
	        
	        // Time.month is 0-based (0 to 11), so in March it holds 2.
	        Time t=new Time("GMT+8");
	        t.setToNow();
	        int year = t.year;
	        int month = t.month;
	        selectYear=String.valueOf(year);
	        selectMonth=String.valueOf(month);
	        // This gives 50 entries: a current year of 2016 yields "2016" through "2065".
	        for(int i=year;i<(year+50);i++){
	        	yearList.add(String.valueOf(i));
	        }
	        // Index i holds the label for month i+1, so index 0 is "1".
	        for(int i=1;i<=12;i++){
	        	
	        	monthList.add(String.valueOf(i));
	        }
	        
         year_pv.setData(yearList);
         year_pv.setOnSelectListener(new PickerView.onSelectListener() {
				
				@Override
				public void onSelect(String text) {
					selectYear=text;
				}
			});
         
         month_pv.setData(monthList);
         month_pv.setOnSelectListener(new PickerView.onSelectListener() {
				
				@Override
				public void onSelect(String text) {
					isSelected=true;
					selectMonth=text;
				}
			});
        // Selecting index month with a 0-based month lands on the matching label, for example
        // month 2 selects "3".
        year_pv.setSelected(0);
        month_pv.setSelected(month);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        ok_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the host activity does not implement StartDateSelectListener, this cast
				// throws ClassCastException.
				StartDateSelectListener listen=(StartDateSelectListener) getActivity(); 
				//未选择月份时，selectMonth仍是从0开始的当前月，需加1
				if(!isSelected){
					selectMonth=String.valueOf(Integer.parseInt(selectMonth)+1);
				}
				listen.StartDateSelectComplete(selectYear, selectMonth);
				dialog.dismiss();
			}
		});
        
        cancel_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
		return dialog;
	}


}
