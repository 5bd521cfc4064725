/*
 * Shows lists of research, news and other news categories, and opens ElasticNewsSearchActivity
 * either for a tapped category or for a keyword search built in a popup dialog. If the
 * StockApplication already holds a non-empty category list, onCreate calls initCategories at once.
 * Otherwise CategoryLoadTask fetches the categories over HTTP, parses them, stores them on the
 * application and only then calls initCategories. On resume the shared QuoteStream is reattached,
 * and on pause it is paused. Its status callbacks go through messageHandler, which ends the
 * session when the status field is not "0".
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.NewsCategoryAdapter;
import com.valrotia.android.stock.model.NewsCategory;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class ElasticNewsActivity extends MainActivity implements QuoteStream.QuoteListener {

	private StockApplication app;

	/**
	 * Shared stream taken from the application on every resume; it can be null, so each use is
	 * null-checked.
	 */
	private QuoteStream newsFeedManager;

	private ProgressDialog progressDialog;

	private ListView researchCategoryList, newsCategoryList;
	private ListView otherCategoryList;
	private Button searchButton;
	private TextView noteText;

	// Search controls
	private Spinner sourceSpinner, categorySpinner;
	private EditText keywordEdit;
	private CheckBox headlineCheck, articleCheck;
	private RadioGroup durationGroup;
	private Button cancelButton, submitButton;

	/**
	 * Rebuilt each time the search dialog opens; positions reported by sourceSpinner index into
	 * this list.
	 */
	private ArrayList<NewsCategory> sourceList;
	private ArrayList<NewsCategory> researchCategories = new ArrayList<>();
	private ArrayList<NewsCategory> newsCategories = new ArrayList<>();

	private ArrayList<NewsCategory> otherCategories =new ArrayList<>();

	/**
	 * Search parameters are written by the dialog listeners and read by runSearch. They keep their
	 * values between dialog openings.
	 */
	private String newsSource;
	private String newsCategory;
	private String keyword;
	/**
	 * Target codes: "3" is both, "2" headline only, "1" article only. If neither box is checked,
	 * runSearch keeps the previous value.
	 */
	private String searchTarget = "3"; // Default searches both headline and article
	private String fromDate;
	private String toDate;

	/**
	 * Counts retries inside CategoryLoadTask and is reset to 0 after every fetch attempt.
	 */
	private int retryCount = 0;

	private LinearLayout otherCategoryLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		iconView.setImageResource(R.drawable.menuicon_news);
		if(AppConfig.settings.isResearchModule()){
			titleView.setText(getResources().getString(R.string.research_module_title));
		}else{
			titleView.setText(getResources().getString(R.string.news_module_title));
		}
		setContentView(R.layout.activity_elastic_news);

		progressDialog = new ProgressDialog(this);
		
		researchCategoryList = (ListView) findViewById(R.id.lv_research_reports_categories);
		newsCategoryList = (ListView) findViewById(R.id.lv_news_categories);
		searchButton = (Button) findViewById(R.id.btn_popup_search);
		
		noteText = (TextView) findViewById(R.id.tv_note);
		noteText.setVisibility(AppConfig.settings.isNoteEnabled() ? View.VISIBLE : View.GONE);
		
		// These empty lists are placeholders; initCategories replaces them with loaded lists.
		researchCategories = new ArrayList<NewsCategory>();
		newsCategories = new ArrayList<NewsCategory>();

		app  = (StockApplication) getApplication();
		List<NewsCategory> newscategories = app.getNewsCategories();
		// With a null or empty cache, initCategories runs only after the async fetch succeeds, so
		// the search button does nothing until then.
		if(newscategories!=null && newscategories.size() != 0){
			initCategories();
		}else{
			new CategoryLoadTask().execute();
		}
	}
	
	@Override
	public void onPause() {
		// A failure while pausing the stream is logged and swallowed, so it cannot crash the
		// pause.
		try {
			super.onPause();
			if (newsFeedManager != null)
				newsFeedManager.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the static session timer only if it exists and was paused.
		if(MainActivity.sessionTimer!=null && MainActivity.sessionTimer.isPaused()){
			MainActivity.sessionTimer.resume();
		}

		newsFeedManager = ((StockApplication) getApplication()).getQuoteStream();
		
		// The listener is set only when the stream is paused; a stream that is already running
		// keeps its current listener.
		if (newsFeedManager != null && newsFeedManager.isPaused()) {
			newsFeedManager.setListener(this);
			newsFeedManager.resume();
		}
	}
	
	@Override
	public void onStatusReceived(List<String> data) {
		// Posts the status list to messageHandler, so it is handled on the thread that created the
		// handler rather than on the caller's thread.
		Message message = messageHandler.obtainMessage();
		message.obj = data;
		messageHandler.sendMessage(message);
	}
	
	private void initCategories(){
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSearchDialog();
			}
		});
		
		researchCategories = NewsCategory.load(AppConfig.settings.getResearchCode(), this, false);
		newsCategories = NewsCategory.load(AppConfig.settings.getNewsCode(), this, false);
		
		// The research list always gets an adapter, even when the loaded list is empty.
		NewsCategoryAdapter pseAdapter = new NewsCategoryAdapter(this, researchCategories);
		researchCategoryList.setAdapter(pseAdapter);
		// The news list gets an adapter when at least one news category is loaded.
		if(newsCategories.size() > 0){
			NewsCategoryAdapter newsAdapter = new NewsCategoryAdapter(this, newsCategories);
			newsCategoryList.setAdapter(newsAdapter);
		}
		
		// Click positions index into researchCategories, which must be the same list the adapter
		// was built from.
		researchCategoryList.setOnItemClickListener((parent, view, pos, id) -> {
			NewsCategory category = researchCategories.get(pos);
			openSearchResults(category.getSource(), category.getCategory(), category.getName(),  null, null, null, null, false);
		});
		
		newsCategoryList.setOnItemClickListener((parent, view, pos, id) -> {
			NewsCategory category = newsCategories.get(pos);
			openSearchResults(category.getSource(), category.getCategory(), category.getName(), null, null, null, null, false);
		});

		otherCategoryList = (ListView) findViewById(R.id.lv_other_categories);
		otherCategoryLayout = (LinearLayout) findViewById(R.id.ll_others);

		otherCategories = NewsCategory.load("OTHERS", this, false);
		// The others section is shown only with two or more entries; with zero or one, both its
		// layout and its list are hidden.
		if(otherCategories.size() > 1){
			NewsCategoryAdapter othersAdapter = new NewsCategoryAdapter(this, otherCategories);
			otherCategoryList.setAdapter(othersAdapter);

			otherCategoryList.setOnItemClickListener((parent, view, pos, id) -> {
				NewsCategory category = otherCategories.get(pos);
				openSearchResults(category.getSource(), category.getCategory(), category.getName(), null, null, null, null, false);
			});
		}else{
			otherCategoryLayout.setVisibility(View.GONE);
			otherCategoryList.setVisibility(View.GONE);
		}
	}
	
	private void showSearchDialog(){
		// A new dialog is built on every call, and the widget fields are overwritten with this
		// dialog's views.
		final Dialog popUpDialog = new Dialog(this);
		popUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popUpDialog.setContentView(R.layout.elastic_search_dialog);
		popUpDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		sourceSpinner = (Spinner) popUpDialog.findViewById(R.id.spn_search_news_source);
		categorySpinner = (Spinner) popUpDialog.findViewById(R.id.spn_search_news_category);
		keywordEdit = (EditText) popUpDialog.findViewById(R.id.et_search_keyword);
		headlineCheck = (CheckBox) popUpDialog.findViewById(R.id.chk_search_target_headline);
		articleCheck = (CheckBox) popUpDialog.findViewById(R.id.chk_search_target_article);
		durationGroup = (RadioGroup) popUpDialog.findViewById(R.id.rdgroup_duration);
		cancelButton =  (Button) popUpDialog.findViewById(R.id.btn_cancel_search);
		submitButton = (Button) popUpDialog.findViewById(R.id.btn_search);
		
		sourceList = NewsCategory.loadSources(this, true);
		NewsCategoryAdapter sourceAdapter = new NewsCategoryAdapter(this, sourceList);
		sourceSpinner.setAdapter(sourceAdapter);
		sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Choosing a source also rebuilds the category spinner, whose own listener then
				// sets newsCategory.
				newsSource = sourceList.get(position).getSource();
				loadCategoriesForSource(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// toDate is always today. fromDate is today, or today shifted by -7 or -30 days,
				// depending on the checked option.
				String today = DeviceUtil.getCurrentDate("yyyy-MM-dd");
				toDate = ""+today;
				switch(checkedId){
					case R.id.rd_duration_1day:{
						fromDate = ""+today;
						break;
					}
					case R.id.rd_duration_7days:{
						String sevendays = DeviceUtil.addDays(today, -7);
						fromDate = ""+sevendays;
						break;
					}
					case R.id.rd_duration_30days:{
						String thirtydays = DeviceUtil.addDays(today, -30);
						fromDate = ""+thirtydays;
						break;
					}
				}
			}	
		});
		// Checking the default fires the listener, so fromDate and toDate are set before any
		// submit.
		durationGroup.check(R.id.rd_duration_1day);
		
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The search reads the dialog's widgets, so it runs before the dialog is
				// dismissed.
				runSearch();
				if(popUpDialog!=null && popUpDialog.isShowing()){
					popUpDialog.dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(popUpDialog!=null && popUpDialog.isShowing()){
					popUpDialog.dismiss();
				}
			}
		});
		
		popUpDialog.show();
	}
	
	/**
	 * Each extra is added only when its value is non-null. The search extras are added only when
	 * isSearch is true, so category taps pass only source, category, name and the false flag.
	 */
	private void openSearchResults(String src, String cat, String name, String key, String target, String from, String to, boolean isSearch){
		Intent newIntent = new Intent();
		newIntent.setClass(this, ElasticNewsSearchActivity.class);
		if(src!=null){
			newIntent.putExtra("NEWS_SOURCE", src);
		}
		if(cat!=null){
			newIntent.putExtra("NEWS_CATEGORY", cat);
		}
		if(name!=null){
			newIntent.putExtra("NEWS_CATEGORY_NAME", name);
		}
		newIntent.putExtra("NEWS_IS_SEARCH", isSearch);
		if(isSearch){
			newIntent.putExtra("NEWS_KEYWORD", key);
			newIntent.putExtra("NEWS_TARGET", target);
			newIntent.putExtra("NEWS_FROM_DATE", from);
			newIntent.putExtra("NEWS_TO_DATE", to);
		}
		startActivity(newIntent);
	}
	
	public void runSearch(){
		// An empty keyword after trimming is passed on unchanged.
		keyword = keywordEdit.getText().toString().trim();
		
		if(headlineCheck.isChecked() && articleCheck.isChecked()){
			searchTarget = "3";
		}else if(headlineCheck.isChecked()){
			searchTarget = "2";
		}else if(articleCheck.isChecked()){
			searchTarget = "1";
		}
		
		// The name is "", so searches always carry NEWS_CATEGORY_NAME. A null source or category
		// simply omits that extra.
		openSearchResults(newsSource, newsCategory, "", keyword, searchTarget, fromDate, toDate, true);
	}
	
	/**
	 * The dialog cannot be cancelled; pressing OK dismisses it and finishes the activity. It is
	 * not shown if the activity is already finishing.
	 */
	public void showErrorAndExit(String message){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							ElasticNewsActivity.this.finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			if(!isFinishing()){
				alertDialog.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void loadCategoriesForSource(int pos){
		// Builds a fresh category list for the chosen source; the spinner listener captures this
		// list, so its positions stay consistent with the adapter.
		final ArrayList<NewsCategory> categories = NewsCategory.load(sourceList.get(pos).getSource(), this, true);
		NewsCategoryAdapter categoryAdapter = new NewsCategoryAdapter(this, categories);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				newsCategory = categories.get(position).getCategory();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	// A status code other than "0" in the stream response ends the session
	final Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			// Index 1 holds the message shown to the user and index 2 the status code; lists with
			// fewer than three entries are ignored.
			List<String> response = (List<String>) message.obj;
			if(response != null && response.size() > 2){
				if( !(response.get(2)).equals("0")){
					// Stops both the quote stream and the login polling thread before the expiry
					// message is shown.
					if(newsFeedManager != null)
						newsFeedManager.stop();
					if(LoginActivity.pollingThread != null)
						LoginActivity.pollingThread.stop();
					// Closes an open menu before the session-expired message appears.
					if(menuController.isShowing()){
						menuController.dismiss();
					}
					if(!isFinishing()){
						showSessionExpired(response.get(1));	
					}									
				}
			}
		}
	};
	
	/**
	 * Returns the caught exception, or null on success; the fetched string is kept in a field for
	 * onPostExecute.
	 */
	private class CategoryLoadTask extends AsyncTask<Void, Void, Exception> {
		
		private String categories;
		private Exception error = null;
		
		@Override
		protected Exception doInBackground(Void... args) {
			try{
				// Fetch the news categories, retrying once on failure
				categories = QcHttpConnectUtil.getNewsCategory();
				// At most one retry happens, and only when AppConfig.maxRetries is above 0. For
				// example, with maxRetries of 3 there are still at most two requests, because
				// retryCount is reset each run.
				if (categories == null && retryCount < AppConfig.maxRetries) {
					retryCount ++;
					categories = QcHttpConnectUtil.getNewsCategory();
				}
				// Reset so the next task starts counting from zero.
				retryCount = 0;
				if (categories == null)
					throw new Exception("Fail to get news categories. Please try again later.");
			}catch(Exception e){
				e.printStackTrace();
				error = e;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing() && !isFinishing())
				progressDialog.dismiss();

			// On error the message is shown and OK closes the screen. On success the parsed list
			// is cached on the application, so later onCreate calls skip the fetch.
			if(result != null)
				showErrorAndExit(result.getMessage());
			else if (categories != null){
				List<NewsCategory> list = QuoteParser.parseCategories(categories);
				app.setNewsCategories(list);
				initCategories();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			// The progress dialog covers the fetch and is shown only while the activity is not
			// finishing.
			if (progressDialog != null && !isFinishing()){
				progressDialog.show();

			}
		}
	}
}
