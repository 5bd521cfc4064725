/*
 * Shows fundamental data for a stock in a WebView. If a CapitalIQ URL is configured, onCreate
 * builds a URL from intent extras and loads it directly. Otherwise it gathers exchange, symbol,
 * source, report type, period and category from the extras, filling some from config defaults.
 * FundamentalLoadTask then builds a category or report URL off the main thread and loads it in
 * onPostExecute. On both paths the progress dialog is shown on every progress callback, dismissed
 * at 100 and in onDestroy, and followed links stay inside the same WebView.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.util.FundamentalRequests;

import java.util.HashMap;
import java.util.Map;

import ph.com.utrade.stock.R;

public class FundamentalCapitalIQActivity extends MainActivity
{  
  private FundamentalLoadTask loadTask;
  private ProgressDialog progressDialog;
  private AlertDialog errorDialog;
  /**
   * Chooses the URL builder in FundamentalLoadTask: 1 for category, 2 for report.
   */
  private int selectedView;
  private String symbolCode;
  private String brokerCode;
  private String exchangeCode;
  private String sourceCode;
  private String reportType;
  private String reportPeriod;
  private String category;

  public void onCreate(Bundle savedInstanceState){
    try
    {
      super.onCreate(savedInstanceState);      
      setContentView(R.layout.fundamental_capital_iq_webview);
      
      Bundle extras = getIntent().getExtras(); 
      
      // A non-empty configured URL selects the direct CapitalIQ page. With null extras nothing is
      // loaded and the title is not set.
      if (AppConfig.settings.getCapitalIQUrl().length()>0) {
    	  if (extras != null){
    		  titleView.setText(AppConfig.settings.getCapitalIQTitle());
    		  
    		  String url = FundamentalRequests.buildCapitalIQUrl(extras.getString("STOCK_CODE"), extras.getString("BROKER_CODE"), extras.getString("USERNAME"), extras.getString("PACKAGE_ID"));
    		  AppLogger.log("Fundamental URL:" + url);

    		  WebView webView = (WebView)findViewById(R.id.wvFundamentalCapitalIQ);
    		  progressDialog = new ProgressDialog(this);
    		  progressDialog.setMessage("Loading");

    		  webView.getSettings().setJavaScriptEnabled(true);

    		  webView.setWebViewClient(new WebViewClient(){
    			  // Returning true after loading keeps navigation inside this WebView instead of
    			  // handing the link to another app.
    			  public boolean shouldOverrideUrlLoading(WebView view, String url){
    				  view.loadUrl(url);
    				  return true;
    			  }
    		  });
    		  webView.setWebChromeClient(new WebChromeClient(){
    			  // Called repeatedly during a load; show is repeated each time, and the dialog
    			  // closes only once progress reaches 100.
    			  public void onProgressChanged(WebView webView, int newProgress){ 
    				  if (!isFinishing()){
    					  progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
    					  progressDialog.show();
    				  }	  

    				  if ((newProgress == 100) && (progressDialog.isShowing())) 
    					  progressDialog.dismiss();	
    			  }
    		  });
    		  webView.loadUrl(url);
    	  }
      }
      else {
    	  if (extras != null){
    		  // getInt returns 0 when the extra is missing, which matches neither builder case, so
    		  // the task loads an empty URL.
    		  selectedView = extras.getInt("PARAM_FC_SELECTED_VIEW");
    		  exchangeCode = extras.getString("EXCHANGE_CODE");
    		  symbolCode = extras.getString("SYMBOL_CODE");
    		  // Keeps only the text before the last dot: "ABC.PH" gives "ABC" and "A.B.C" gives
    		  // "A.B".
    		  if ((symbolCode != null) && (symbolCode.indexOf(".") != -1)) {
    			  symbolCode = symbolCode.substring(0, symbolCode.lastIndexOf("."));
    		  }
    		  sourceCode = extras.getString("PARAM_FC_SRC_CD");
    		  // Source, report type and period fall back to config defaults; category has none and
    		  // stays null when absent.
    		  if (sourceCode == null) {
    			  sourceCode = AppConfig.defaultSourceCode;
    		  }
    		  reportType = extras.getString("PARAM_FC_RPT_TYPE");
    		  if (reportType == null) {
    			  reportType = AppConfig.defaultReportType;
    		  }
    		  reportPeriod = extras.getString("PARAM_FC_RPT_PERIOD");
    		  if (reportPeriod == null) {
    			  reportPeriod = AppConfig.settings.getDefaultReportPeriod();
    		  }
    		  category = extras.getString("PARAM_FC_CATEGORY");
    	  }
    	  progressDialog = new ProgressDialog(this);
    	  // Left empty here; onReceivedError fills its title, message and button.
    	  errorDialog = new AlertDialog.Builder(this).create();

    	  titleView.setText(AppConfig.settings.getFundamentalTitle());
    	  brokerCode = prefs.getString("BROKER_CODE", null);

    	  iconView.setImageResource(AppConfig.settings.getFundamentalIconResource());

    	  // Started after every field is set, because doInBackground reads them from the outer
    	  // activity.
    	  loadTask = new FundamentalLoadTask(this, selectedView);
    	  loadTask.execute(new String[0]);
    	}
    }
    catch (Exception e){
      e.printStackTrace();
    }
  }

  public void onResume(){
    try{
      super.onResume();
      MainActivity.appContext = this;       
      if ((MainActivity.sessionTimer != null) && (MainActivity.sessionTimer.isPaused())) 
    	  MainActivity.sessionTimer.resume();
    }
    catch (Exception e){
      e.printStackTrace();
    }
  }
  
  public void onDestroy(){
    // Dismissed before the window goes away so the dialog does not outlive its activity.
    if ((progressDialog != null) && (progressDialog.isShowing()))
      progressDialog.dismiss();
    super.onDestroy();
  }

  public class FundamentalLoadTask extends AsyncTask<String, Void, String>{
	private int viewType;
	private WebView webView;
	
	/**
	 * Keeps only the view type, which picks the request built in doInBackground.
	 */
	public FundamentalLoadTask(FundamentalCapitalIQActivity activity, int type){		
	  viewType = type;
	}

	protected String doInBackground(String[] arg){
	  String str = "";
	  Map<String, String> params = new HashMap<String, String>();
	  params.put("EXCHANGE_CODE", exchangeCode);
	  params.put("SYMBOL_CODE", symbolCode);
	  params.put("PARAM_FC_SRC_CD", sourceCode);
	  params.put("BROKER_CODE", brokerCode);
	  // Case 1 adds the category; case 2 adds report type and period. Any other type returns the
	  // empty string.
	  switch (viewType){
	    case 1:
	      params.put("PARAM_FC_CATEGORY", category);
	      str = FundamentalRequests.getCategoryUrl(params);
	      break;
	    case 2:
	      params.put("PARAM_FC_RPT_TYPE", reportType);
	      params.put("PARAM_FC_RPT_PERIOD", reportPeriod);
	      str = FundamentalRequests.getReportUrl(params);
	    }	
	    return str;
	  }

	 protected void onPostExecute(String url){
	    try{
	      // Looked up on the UI thread, where the WebView may be touched.
	      webView = (WebView)FundamentalCapitalIQActivity.this.findViewById(R.id.wvFundamentalCapitalIQ);
	      webView.getSettings().setJavaScriptEnabled(true);	    
	      webView.setWebViewClient(new WebViewClient(){
	    	public void onPageFinished(WebView view, String url) {    
	    	  if ((progressDialog != null) && (progressDialog.isShowing())){
	    		  progressDialog.dismiss();
	    	  }
	    	}
	    	// Logs the failure and shows the error dialog; its OK button finishes the activity
	    	// rather than only closing the dialog.
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
	    	  Log.e("[FundamentalCapitalIQActivity]", "[FundamentalCapitalIQTask][onPostExecute][onReceivedError] Error : " + description);
	    	  errorDialog.setTitle(getResources().getString(R.string.dialog_title_error));
	    	  errorDialog.setMessage(description);
	    	  errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
	    	    public void onClick(DialogInterface dialog, int id){
	    	      finish();
	    	    }
	    	  });
	    	  if (!isFinishing()) 
	    	    errorDialog.show();	          
	    	}
	    	public boolean shouldOverrideUrlLoading(WebView view, String url){
	    	  view.loadUrl(url);
	    	  return true;
	    	}
	      });
	    	// Same progress handling as the direct CapitalIQ path, so the spinner closes at 100 or
	    	// in onPageFinished, whichever comes first.
	    	webView.setWebChromeClient(new WebChromeClient(){
	    	  public void onProgressChanged(WebView webView, int newProgress){ 
	    		if (!isFinishing()){
	    		  progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
	    		  progressDialog.show();
	    		}	  

	    		if ((newProgress == 100) && (progressDialog.isShowing())) 
	    		  progressDialog.dismiss();	
	    		}
	    	});
	    	// The URL from doInBackground, which may be empty when the view type matched no case.
	    	webView.loadUrl(url);
	    	}
	    	catch (Exception e){	    
	    	  e.printStackTrace();
	    	}     
	    }
	protected void onPreExecute(){
	  super.onPreExecute();        
	}
  }
}
