/*
 * Adapts a group list and a per-group child map to an ExpandableListView and tracks which children
 * the user has checked, up to five. Both collections are shared by reference with the activity,
 * which fills in children later and calls notifyDataSetChanged. Checked state is kept twice under
 * the same "group|child" key: a static boolean map that restores checkboxes when rows are
 * recycled, and an instance map of id/name pairs that the activity reads on submit. Each click
 * also rewrites the count label and the pipe-joined summary label passed in by the activity.
 */
package com.garrotro.findjob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.R;
import com.garrotro.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JobCatgoryAdapter extends BaseExpandableListAdapter{
	private Context context;
	private List<HashMap<String,String>> mListItems;	
	private Map<Integer, LinkedList<HashMap<String,String>>> childListItems;
	/**
	 * Static, yet reset by every constructor call, so each new adapter starts with no boxes
	 * checked.
	 */
	private static HashMap<String, Boolean> is_check_map;
	TextView state_num_tv,all_select_tv;
	private static JobCatgoryAdapter jobCatgoryAdapter;
	/**
	 * Holds at most five entries; the limit is enforced in the child click listener.
	 */
	HashMap<String, HashMap<String,String>> selectedItemMap = new HashMap<String,HashMap<String,String>>();
	
	 
	 /**
	  * Always builds a new adapter and stores it in the static field before returning it.
	  */
	 public static JobCatgoryAdapter getInstance(List<HashMap<String,String>> mListItems,Map<Integer,LinkedList<HashMap<String,String>>> childListItems, Context c,TextView state_num_tv,TextView all_select_tv){
		 
		 jobCatgoryAdapter = new JobCatgoryAdapter(mListItems,childListItems,c,state_num_tv,all_select_tv);
		 return jobCatgoryAdapter;
	 }

	/**
	 * Shared by group and child rows; only the field matching the inflated layout is set.
	 */
	private class ViewHolder {
		TextView group_title,child_title;
	}

	public JobCatgoryAdapter(List<HashMap<String,String>> mListItems, Map<Integer, LinkedList<HashMap<String,String>>> childListItems, Context c,TextView state_num_tv,TextView all_select_tv) {

		this.mListItems = mListItems;
		context = c;
		this.childListItems = childListItems;
		this.state_num_tv = state_num_tv;
		this.all_select_tv = all_select_tv;
		is_check_map =  new HashMap<String, Boolean>();
		
	}

	@SuppressLint("NewApi")
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder = null;
		
		if(convertView == null){
			
			 mViewHolder = new ViewHolder();
			 convertView = LayoutInflater.from(context).inflate(R.layout.job_group_item, null);
			 mViewHolder.group_title = (TextView) convertView.findViewById(R.id.group_title);// 父菜单
			 
			 convertView.setTag(mViewHolder);
		}else{
			
			 mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		mViewHolder.group_title.setText(mListItems.get(groupPosition).get("name"));

		return convertView;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		
		if(convertView == null){
			
			 mViewHolder = new ViewHolder();
			 convertView = LayoutInflater.from(context).inflate(R.layout.job_child_item, null);
			 mViewHolder.child_title = (TextView) convertView.findViewById(R.id.child_title);// 子菜单
			 
			 convertView.setTag(mViewHolder);			 
		}else{
			
			 mViewHolder = (ViewHolder) convertView.getTag();
		}
		// The list only asks for positions below getChildrenCount, which is zero for unloaded
		// groups, so a child map is present here.
		final HashMap<String,String> childMap = (HashMap<String, String>) getChild(groupPosition, childPosition);
		
		mViewHolder.child_title.setText(childMap.get("name"));
		
		final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		
		// Keys are positions, not ids: child 3 of group 1 becomes "1|3", so a key stays valid only
		// while group and child order do not change.
		final String idPing = String.valueOf(groupPosition)+"|"+String.valueOf(childPosition);
		
		LogUtils.log("is_check_map.size(): "+is_check_map.size());
		LogUtils.log("is_check_map.get(idPing): "+is_check_map.get(idPing));
		
		// The box is set on every bind because a recycled view may still show the previous row's
		// state.
		if(is_check_map.get(idPing) != null && is_check_map.get(idPing)){
			
			checkbox.setChecked(true);
		}else{
			checkbox.setChecked(false);
		}
		
		// A new listener is attached on every bind so it captures this row's positions, map and
		// checkbox.
		convertView.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				
				String idPing = String.valueOf(groupPosition)+"|"+String.valueOf(childPosition);
				LogUtils.log("idPing: "+idPing);
				
				HashMap<String, String> map = selectedItemMap.get(idPing);
				// A row that is already selected gets deselected; otherwise it is added, unless
				// five are already chosen, in which case a toast is shown and nothing changes.
				if(( map != null )&&(map.size() != 0)){
				
					selectedItemMap.remove(idPing);
					is_check_map.put(idPing,false);
					
					checkbox.setChecked(false);
				}else{
					
					
					if(selectedItemMap.size() == 5){
						
						Toast.makeText(context, "最多只能选择五个类型", Toast.LENGTH_SHORT).show();
					}else{
				
						HashMap<String,String> map1 = new HashMap<String,String>();
						map1.put("id",childMap.get("id"));
						map1.put("name",childMap.get("name"));
						
						selectedItemMap.put(idPing, map1);
						is_check_map.put(idPing, true);
						
						checkbox.setChecked(true);
					}
				}
						
				// Rebuilds the summary from the whole selection: picks named A and B give "A|B"
				// and a count of "2/5"; with none left the label reads "全部".
				String child_titles = "";

				int i = 0;
				
				Iterator<String> iterator = (Iterator<String>) selectedItemMap.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					if ( key != null) {
						HashMap<String,String> map2 = selectedItemMap.get(key);
						if(i == 0){

							child_titles += map2.get("name");
						}else{

							child_titles += "|"+map2.get("name");
						}
						i ++;
					}
				}
				
				state_num_tv.setText(selectedItemMap.size()+"/5");
				
				if("".equals(child_titles)){
					all_select_tv.setText("全部");
				}else{
					all_select_tv.setText(child_titles);
				}
				
			}
		});
		
		return convertView;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// For a group whose children are still null this returns 0 rather than a map.
		return childListItems.get(groupPosition) != null ? childListItems.get(groupPosition).get(childPosition) : 0;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childListItems.get(groupPosition) != null ? childPosition : 0;
	}

	public int getChildrenCount(int groupPosition) {
		return childListItems.get(groupPosition) != null ? childListItems.get(groupPosition).size() : 0;
	}

	public Object getGroup(int groupPosition) {
		return mListItems.get(groupPosition);
	}

	public int getGroupCount() {
		return mListItems.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Children report as not selectable; checking is handled by the row click listener in
	 * getChildView instead.
	 */
	public boolean isChildSelectable(int arg0, int arg1) {
		return false;
	}

	public Map<Integer, LinkedList<HashMap<String,String>>> getChildListItems() {
		return childListItems;
	}

	public void setChildListItems(
			Map<Integer, LinkedList<HashMap<String,String>>> childListItems) {
		this.childListItems = childListItems;
	}

	public HashMap<String, HashMap<String, String>> getSelectedItemMap() {
		return selectedItemMap;
	}

	public void setSelectedItemMap(
			HashMap<String, HashMap<String, String>> selectedItemMap) {
		this.selectedItemMap = selectedItemMap;
	}
}
