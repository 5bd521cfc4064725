/*
 * Shows one news article in a WebView and watches the shared quote session for a session-expired
 * status. Setup reads the article id from the launching intent and attaches to, or creates, the
 * application-wide quote session. It then builds the article URL from the server host and news
 * mode and loads it. Links to two external hosts are confirmed in a dialog and opened by another
 * app. Other links load in the same WebView. Back walks the WebView history before closing the
 * screen.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;

import java.util.List;

import ph.com.utrade.stock.R;

public class NewsActivity extends MainActivity implements QuoteStream.QuoteListener {
	private ProgressDialog progressDialog;
	private WebView webView;
	private QuoteStream session;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.news_web_view);
	        
	        titleView.setText(getResources().getString(R.string.news_module_title));
	        iconView.setImageResource(AppConfig.settings.getNewsIconResId());
	        
	        // The article id comes from the NEWS_ID extra and is placed in the URL just before the
	        // "EN" suffix.
	        String id = getIntent().getExtras().getString("NEWS_ID");
	        
	        session = ((StockApplication) getApplication()).getQuoteStream();
	        // If the app is exiting, the activity finishes but setup continues with a null
	        // session, so no listener is registered.
	        if(session == null) {
            	if(AppConfig.appExiting) {
            		this.finish();
	    		} else {
		        	session = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
	            	if(AppConfig.settings.isUserParamInBytes()) {
	            		session.setUserParamBytes(AppConfig.userParamBytes);
	            	}
	        		session.start();
	        		((StockApplication) getApplication()).setQuoteStream(session);
        		}        	
            } 
	        
	        if(session != null)
	        	session.setListener(this);
	        
	        progressDialog = new ProgressDialog(this);
    		
    		String url2go = null;
	        if(AppConfig.settings.isRemoteNewsEnabled()) {
	        	url2go = "/ebcNews/RN/index.jsp?id=";
	        } else {
	        	url2go = "/ebcNews/index.jsp?&id=";
	        }
	        
	        String url = "http://"+AppConfig.settings.getServerHost()+ url2go +id+"EN";
	        System.out.println("debug News URL: " + url);
	        
	        webView = (WebView) findViewById(R.id.newsWebView);
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.setWebViewClient(new WebViewClient() {
	        	public boolean shouldOverrideUrlLoading(WebView view, final String url2) {
	        		// Returning true stops the WebView from loading these links. After
	        		// confirmation they open through ACTION_VIEW, with a toast if no app can
	        		// handle them; Cancel does nothing.
	        		if (url2.contains("pdf.reuters.com") || url2.contains("play.google.com")) {
	        			try {
		        			AlertDialog alertBox = new AlertDialog.Builder(NewsActivity.this).setMessage(getResources().getString(R.string.news_external_web_warning))
		        			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) {
		        					Uri uri = Uri.parse(url2);
		        					Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
		        					try {
		        						startActivity(pdfIntent);
		        					} catch (ActivityNotFoundException e) {
		        						Toast.makeText(NewsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
		        					}
		        				}
		        			}).setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) {
		        				}
		        			}).create();
		        			alertBox.show();
		        			return true;
						} catch (Exception e) {
							System.out.println(e);
							Toast.makeText(NewsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
							return true;
						}
					} else {
						// Every other link is loaded explicitly in this WebView, keeping
						// navigation inside the screen.
						view.loadUrl(url2);
						return true;
					}				
	        	}
	        });
	        
	        webView.setWebChromeClient(new WebChromeClient() {
		        // The progress dialog is shown on each progress callback while the activity is
		        // live, and dismissed once progress reaches 100.
		        public void onProgressChanged(WebView view, int progress) {
		        	if (!NewsActivity.this.isFinishing()) {
		        		progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			    		progressDialog.show();
		        	}
		    		
		    		if (progress == 100 && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
		         }
		     });

	        webView.loadUrl(url);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			
			// Dismisses the dialogs so they are not left attached to a destroyed window.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (menuController.isShowing()) {
				menuController.dismiss();			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, Back navigates within it and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	if(sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}
			
        	if (menuController.isShowing()) {
				menuController.dismiss();			
			}
        	
            webView.goBack();
            
            return true;
        }
        
        // Without history, Back finishes the activity and still falls through to the superclass
        // handler, returning its result.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	if(sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}
        	
        	finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onPause() {
		try {
			super.onPause();
			// Paused rather than stopped, so onResume can resume the same shared session.
			if(session != null) {
				session.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		try {
			//Call superclass first
			super.onResume();
			
			appContext = this;
			
			if(sessionTimer != null && sessionTimer.isPaused()) {
				sessionTimer.resume();
			}			
    		
			// Only a paused session is resumed; the listener is re-pointed here first because
			// another screen may have taken it.
			if(session != null && session.isPaused()) {
				session.setListener(this);
				session.resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same expiry rule as the indices screen: more than two entries and a third entry other than
	 * "0". This one also stops LoginActivity.quoteStreamer, and there is no refresher to stop.
	 */
	final Handler statusHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	List<String> params = (List<String>) msg.obj;
        	if (params != null) {
	        	if (params.size() > 2) {
	        		if (!params.get(2).equals("0")) {
	        			if(session != null) {
	        				session.stop();
	        			}
	        			
	        			if(LoginActivity.quoteStreamer != null) {
		    				LoginActivity.quoteStreamer.stop();
		    			}
		        		
		        		if(LoginActivity.pollingThread != null) {
		        			LoginActivity.pollingThread.stop();
			    		}
		        		
		        		if(menuController.isShowing()) {
		    				menuController.dismiss();			
		    			}
		        		
		        		if(!isFinishing()) {
		        			showSessionExpired(params.get(1));
		        		}
	        		}
	        	}
        	}
        }
    };

	/**
	 * Only posts the status to statusHandler; the checks and UI work happen on the main thread.
	 */
	@Override
	public void onStatusReceived(List<String> params) {
		android.os.Message message = statusHandler.obtainMessage();
		message.obj = params;
		statusHandler.sendMessage(message);
	}
}
