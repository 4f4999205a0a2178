/*
 * Product search screen. Past queries are kept as one comma-separated string under product_history
 * in the search_name preferences and offered as drop-down suggestions. Submitting with the search
 * bar or the keyboard's search/Enter key prepends the query to that history if it is new, clears
 * the box and opens SearchResult for a result. A result code 1 finishes and relaunches this screen
 * so the history reloads. The clear button deletes the stored history, and the shops tab, wired
 * only when HttpConn.mess is "main", switches to SearchActivity2.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

public class SearchActivity extends Activity {
    private AutoCompleteTextView edittext;
    private AutoCompleteTextView view;
	/**
	 * Set once a stored entry is found. It decides between the clear button and the no-content
	 * view, and whether focusing the box pops the suggestion list.
	 */
	private Boolean showHistory=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initLayout();
        initAutoComplete();
    }

    public void initLayout(){
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        // The shops tab gets a click handler only when the shared HttpConn.mess value is "main".
        if(HttpConn.mess.equals("main")){
            TextView shops=(TextView)findViewById(R.id.shops);
            shops.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(),SearchActivity2.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);//界面切换动画
                    finish();
                }
            });
        }
        edittext = (AutoCompleteTextView) findViewById(R.id.input);
        // Prefills the box with the caller's searchstr extra; a missing extra leaves it empty.
        edittext.setText(getIntent().getStringExtra("searchstr"));
        changeEditext();
        findViewById(R.id.ll_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchJump();
			}
		});
        TextView clear=(TextView)findViewById(R.id.clear);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing removes the stored history and detaches the adapter so no suggestions
                // remain. It also swaps the clear button for the no-content view.
                SharedPreferences sp=getSharedPreferences("search_name", MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.remove("product_history");
                editor.commit();
                showHistory = false;
                edittext.setAdapter(null);
                findViewById(R.id.clear).setVisibility(View.GONE);
                findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
            }
        });
    }

    private void initAutoComplete(){
        SharedPreferences sp = getSharedPreferences("search_name", MODE_PRIVATE);
        // Splitting drops trailing empty strings, so "b,a," gives ["b","a"], while an empty store
        // gives a single empty entry.
        String  searchstr=sp.getString("product_history", "");
        String[] histories = searchstr.split(",");
        //创建一个ArrayAdapter, 添加多条搜索记录.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                SearchActivity.this, R.layout.search_history, histories);
        for(int i=0;i<histories.length;i++){
            if(histories[i]!=""){
                showHistory=true;
            }
        }
        if(showHistory){
            findViewById(R.id.clear).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
        }
        // Only the first ten entries are offered, and they are the most recent because new queries
        // are prepended. For example, 12 stored entries show only the first 10.
        if (histories.length > 10) {
            String[] newHistories = new String[10];
            System.arraycopy(histories, 0, newHistories, 0, 10);
            adapter = new ArrayAdapter<String>(SearchActivity.this,
                    R.layout.search_history, newHistories);
        }
        //给EditTextView添加adapter.
        edittext.setAdapter(adapter);
        //设置listener, 在AutoCompleteTextView获取焦点的时候, 让其显示下拉提示.
        edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the list as soon as the box gains focus, since AutoCompleteTextView
                // otherwise waits for its threshold of typed characters.
                view = (AutoCompleteTextView) v;
                if (hasFocus&&showHistory) {
                    //显示下拉提示
                    view.showDropDown();
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(),
                MainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from SearchResult closes this screen and starts a fresh one, so the
        // history and views are rebuilt from preferences.
        if (resultCode == 1) {
            finish();
            startActivity(new Intent(getApplicationContext(),
                    SearchActivity.class));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 搜索框修改及搜索跳转
     */
    void changeEditext(){
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String input = edittext.getText().toString().trim();
                // Fires on the IME search action or an Enter key event; returning true consumes
                // the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    SearchJump();
                    return true;
                }
                return false;
            }
        });
    }
	
 	void SearchJump() {
 		// Hides the keyboard, records the query, then starts SearchResult with request code 0 so
 		// its result code reaches onActivityResult.
 		InputMethodManager imm = (InputMethodManager) this
 				.getSystemService(Context.INPUT_METHOD_SERVICE);
 		imm.hideSoftInputFromWindow(findViewById(R.id.ll_search).getWindowToken(), 0);

 			String text = edittext.getText().toString();
            SharedPreferences sp=getSharedPreferences("search_name",MODE_PRIVATE);
            String longhistory=sp.getString("product_history", "");
            // Wrapping in commas matches whole entries. With history "shoe,bag," the text "bag"
            // finds ",bag," and is not added again, while "ba" is prepended as "ba,shoe,bag,".
            if(!(","+longhistory).contains(","+text+",")){
                StringBuilder builder=new StringBuilder(longhistory);
                builder.insert(0, text+",");
                sp.edit().putString("product_history", builder.toString()).commit();
            }
 			// The box is cleared and the no-content view hidden because the history now holds at
 			// least this query. The suggestion adapter is not rebuilt until the screen is
 			// recreated.
 			edittext.setText("");
            if(findViewById(R.id.nocontent).isShown()){
                findViewById(R.id.nocontent).setVisibility(View.GONE);
            }
 			Intent intent = new Intent(getApplicationContext(),
                     SearchResult.class);
 			// SearchResult receives the query with type "search" and empty shopid and mess extras.
 			intent.putExtra("type", "search");
            intent.putExtra("shopid", "");
            intent.putExtra("searchstr", text);
			intent.putExtra("mess", "");
 			startActivityForResult(intent, 0);
 	}
    
}
