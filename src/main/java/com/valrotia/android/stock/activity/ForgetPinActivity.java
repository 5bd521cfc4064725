/*
 * Runs the forgot-PIN screen. On creation it fetches the user's hint question in the background
 * and shows it. On submit it sends the typed answer to request a PIN reset. Both background tasks
 * share the progress dialog, the retryCount counter and the authFailed flag, and each
 * onPostExecute checks that flag first, routing to showEncryptionKeyExpired. The activity also
 * attaches to the application-wide QuoteStream, creating and starting one if none is stored,
 * pausing it in onPause and resuming it in onResume. Status lists from the stream go through
 * resultHandler to the main thread, where a third element other than "0" ends the session.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Registers itself as the session's listener; only onStatusReceived does work, and
 * onQuotesReceived is left empty.
 */
public class ForgetPinActivity extends MainActivity
  implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener
{
  private ProgressDialog progressDialog;
  /**
   * Application-wide stream taken from StockApplication or created in onCreate; both tasks stop it
   * when authentication fails.
   */
  private QuoteStream session;
  private AlertDialog infoDialog;
  private EditText hintInput;
  /**
   * Filled from the account-info reply by HintQuestionTask and sent back unchanged by
   * ResetPinTask, so it is null if the first task failed.
   */
  private String hintQuestion;
  private String hintEmail;
  /**
   * Value under key "/" in the reset reply; decides between the success and the not-matched
   * dialog.
   */
  private String newPin;
  /**
   * Set by either task on FailedAuthenicationException and never cleared, so after that every
   * onPostExecute shows the key-expired screen.
   */
  private boolean authFailed = false;

  /**
   * Counts extra attempts in both retry loops; it is shared by the two tasks and reset to 0 before
   * and after each loop.
   */
  private int retryCount = 0; 
  
  /**
   * Built on the main thread while the activity is constructed, so messages posted by
   * onStatusReceived are handled on the UI thread, whatever thread that callback runs on, where
   * the menu and dialogs can be touched.
   */
  final Handler resultHandler = new Handler()
  {
    public void handleMessage(Message message)
    {
      List<String> result = (List<String>)message.obj;
      // Needs at least three elements and a third that is not "0": for [a, "Session ended", "1"]
      // it tears down and shows "Session ended", while [a, b, "0"] or a two-element list is
      // ignored.
      if ((result != null) && (result.size() > 2) && !((String)result.get(2)).equals("0"))
      {
        if (ForgetPinActivity.this.menuController.isShowing()) {
        	ForgetPinActivity.this.menuController.dismiss();
        }
        if (ForgetPinActivity.this.session != null) {
        	ForgetPinActivity.this.session.stop();
        }
        AppLogger.clear();
        // Skips the dialog when the activity is already finishing, since its window may be gone.
        if (!ForgetPinActivity.this.isFinishing()) {
      	  ForgetPinActivity.this.showSessionExpired((String)result.get(1));
        }
      }
    }
  };

  public void onCreate(Bundle savedInstanceState)
  {
    try
    {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.forget_pin);

      titleView.setText("Forgot PIN");

      iconView.setImageResource(AppConfig.settings.getForgetPinIconResource());

      this.hintInput = ((EditText)findViewById(R.id.hintField));
      this.hintInput.setSingleLine();
      
      progressDialog = new ProgressDialog(this);

      // One reusable OK dialog, used when no hint question comes back and when building the
      // reset-success dialog throws.
      infoDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int id){
          try{
            dialog.dismiss();
          }catch (Exception e){
            e.printStackTrace();         
          }
        }
      }).create();

      // Starts the hint fetch at once; the hint label keeps its layout text until that task's
      // onPostExecute fills it.
      new HintQuestionTask().execute();

      ((Button)findViewById(R.id.submitButton)).setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
          // Each submit counts as activity for the shared idle timer unless the app is already
          // marked idle.
          if ((MainActivity.sessionTimer != null) && (!MainActivity.sessionIdle)) {
        	  MainActivity.sessionTimer.reset();
          }
          ForgetPinActivity.this.submitAnswer();
        }
      });
      hintInput = (EditText)findViewById(R.id.hintField);

      // Reuses the stored stream. When there is none and the app is exiting, the activity just
      // finishes. Otherwise it builds one from the saved USER_NAME and ATP_USER_PARAM
      // (empty-string defaults), adds the byte parameter when configured, starts it and stores it
      // so other screens reuse it.
      this.session = ((StockApplication)getApplication()).getQuoteStream();
      if (session == null){
        if (AppConfig.appExiting){
          finish();
        }
        else{
          session = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
          if (AppConfig.settings.isUserParamInBytes()) {
        	  session.setUserParamBytes(AppConfig.userParamBytes);
          }
          session.start();
        
          ((StockApplication)getApplication()).setQuoteStream(session);
        }
      }
      // Covers both the reused and the new stream; on the finish path the session stays null and
      // nothing is registered.
      if (session != null)
        session.setListener(this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void onPause()
  {
    try
    {
      super.onPause();
      // Paired with onResume, which sets this activity as listener again before resuming because
      // the stream object is shared across the application.
      if (this.session != null) {
    	  this.session.pause();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void onResume()
  {
    try
    {
      super.onResume();
      // Marks this screen as current and restarts the shared session timer if it was paused while
      // the app was away.
      MainActivity.appContext = this;
      if ((MainActivity.sessionTimer != null) && (MainActivity.sessionTimer.isPaused())) {
        MainActivity.sessionTimer.resume();
      }
      if ((session != null) && (session.isPaused())){
        session.setListener(this);
        session.resume();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onQuotesReceived(List<StockQuote2> stocks)
  {
  }

  private void submitAnswer()
  {
    try
    {
      // Trimmed before checking, so an all-space answer counts as empty and only the
      // keyin_hint_answer prompt appears; the text actually sent is not trimmed.
      if (this.hintInput.getText().toString().trim().equals(""))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.keyin_hint_answer)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int id){
            dialog.dismiss();
          }
        });
        AlertDialog alertDialog = builder.create();
        if (!isFinishing()) {
        	alertDialog.show();
        }
      }
      else{
        new ResetPinTask().execute();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onStatusReceived(List<String> result){
    // Only hands the list to resultHandler; all checks happen on the main thread.
    Message message = this.resultHandler.obtainMessage();
    message.obj = result;
    this.resultHandler.sendMessage(message);
  }

  private class HintQuestionTask extends AsyncTask<Void, Void, String>
  {
    /**
     * Marks that the result holds an exception message rather than a server reply.
     */
    private boolean failed = false;
    
    private HintQuestionTask(){
    }

    protected String doInBackground(Void[] voids){
      String response = null;
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("USERNAME", prefs.getString("USER_NAME", null));
      params.put("ADMIN_KEY", "ADMIN_KEY_PLACEHOLDER");
      
      if (AppConfig.settings.isUserParamInBytes()) {
    	  params.put("USERPARAMINBYTE", AppConfig.userParamBytes);
      }
      try{
        retryCount = 0;
        // One call, then retries while the reply is null and retryCount is below maxRetries. With
        // maxRetries 3 that is at most 4 calls. An exception from any call leaves the loop at
        // once.
        for (response = ApiClient.retrieveAccountInfo(params); (retryCount < AppConfig.maxRetries && response == null); response = ApiClient.retrieveAccountInfo(params)) {
        	retryCount++;
        }
        retryCount = 0;
        if (response == null) {
      	  // Thrown so the generic catch below turns it into the text that onPostExecute shows.
      	  throw new Exception("ERROR_1008-Fail To Retrieve Account Information.\nPlease try again later.\nThanks.");
        }
      }
      catch (FailedAuthenicationException e)
      {
        // Authentication failed: stops the login polling indicator, the login quote streamer and
        // this session. Response stays as it was, so onPostExecute must check authFailed before
        // touching the result.
        e.printStackTrace();
        authFailed = true;
        LoadingIndicator progressThread = LoginActivity.pollingThread;
        if (progressThread != null) {
        	progressThread.stop();
        }
        QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
        if (quoteStreamer != null) {
      	  quoteStreamer.stop();
        }
        if (session != null) 
      	  session.stop();
      }
      catch (Exception e)
      {
        failed = true;
        // The message becomes the task result, shown in an error dialog.
        response = e.getMessage();
      }
      return response;
    }

    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
      try
      {
        // Dismissed before any branch so every outcome removes the spinner.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
        	progressDialog.dismiss();
        }
        if (authFailed)
        {
          showEncryptionKeyExpired();
          return;
        }
        // A reply containing "error" in any letter case is shown as-is instead of being parsed.
        if ((failed) || (result.toUpperCase().indexOf("ERROR") != -1))
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPinActivity.this);

          builder.setMessage(result).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
              dialog.dismiss();
            }
          });
          AlertDialog alertDialog = builder.create();
          if (!isFinishing()) {
        	  alertDialog.show();
          }
          return;
        }
        // Key "9" supplies the hint question and key "P" the email; both are null when the parse
        // returns null.
        Map<String, String> accountInfo = ResponseParser.parseKeyValues(result);
        if (accountInfo != null)
        {
          hintQuestion = ((String)accountInfo.get("9"));
          hintEmail = ((String)accountInfo.get("P"));
        }
        // Without a hint question the ERROR_1008 text is shown and the label stays untouched.
        // Otherwise the label gets the question with "?" added when it has none, e.g. "Favourite
        // colour" becomes "Favourite colour?".
        if (hintQuestion == null)
        {
          infoDialog.setMessage("ERROR_1008-Fail To Retrieve Account Information.\nPlease try again later.\nThanks.");
          if (!isFinishing()) {
        	  infoDialog.show();
          }
          return;
        }
        ((TextView)findViewById(R.id.hintLabel)).setText(hintQuestion.indexOf("?") == -1 ? hintQuestion + "?" : hintQuestion);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    protected void onPreExecute()
    {
      super.onPreExecute();
      try
      {
        progressDialog.setMessage(getResources().getString(R.string.retrieving_account));
        if (!isFinishing()) 
        	progressDialog.show();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private class ResetPinTask extends AsyncTask<Void, Void, String>
  {
    private ResetPinTask(){
    }

    protected String doInBackground(Void[] voids){
      String response = null;
      // Read on the background thread and sent untrimmed.
      String answer = hintInput.getText().toString();
      
      Map<String, Object> params = new HashMap<String, Object>();

      params.put("USERNAME", prefs.getString("USER_NAME", null));
      params.put("ADMIN_KEY", "ADMIN_KEY_PLACEHOLDER");
      // Values kept from HintQuestionTask; the server checks the answer against this question.
      params.put("HINT_QUESTION", hintQuestion);
      params.put("HINT_ANSWER", answer);
      params.put("HINT_EMAIL", hintEmail);
      try
      {    	  
        retryCount = 0;
        // Same retry scheme as the hint fetch, calling requestForgetPin with 1 as its second
        // argument.
        for (response = ApiClient.requestForgetPin(params, 1); (retryCount < AppConfig.maxRetries && response == null); response = ApiClient.requestForgetPin(params, 1)) {
        	retryCount++;
        }
        retryCount = 0;
        if (response == null) {
      	  throw new Exception("ERROR_1012-Forget Pin Request Fail.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
        }
      }
      catch (FailedAuthenicationException e)
      {
        // Same teardown as in HintQuestionTask; response stays null and onPostExecute takes the
        // key-expired branch.
        authFailed = true;
        LoadingIndicator progressThread = LoginActivity.pollingThread;
        if (progressThread != null) {
        	progressThread.stop();
        }
        QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
        if (quoteStreamer != null) {
      	  quoteStreamer.stop();      
        }
        if (session != null) {
      	  session.stop();
        }
        e.printStackTrace();
      }
      catch (Exception e)
      {
        // There is no separate failure flag here, so the message follows the same path as a server
        // reply and is shown as an error only if it contains "error".
        response = e.getMessage();
      }
      return response;
    }

    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
      try
      {
        if ((progressDialog != null) && (progressDialog.isShowing())) {
        	progressDialog.dismiss();
        }
        if (authFailed){
          showEncryptionKeyExpired();
          return;
        }
        // Reached, for example, when an exception carries no message; the task ends silently with
        // the spinner gone.
        if (result == null) {
          return;
        }
        if (result.toUpperCase().indexOf("ERROR") != -1){
          AlertDialog.Builder errorBuilder = new AlertDialog.Builder(ForgetPinActivity.this);

          errorBuilder.setMessage(result).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
              dialog.dismiss();
            }
          });
          AlertDialog errorDialog = errorBuilder.create();
          if (!isFinishing()) {
        	  errorDialog.show();
          }
        }
        else{
          Map<String, String> resetResult = ResponseParser.parseKeyValues(result);
          // Parses the reply and reads the new PIN from key "/".
          newPin = ((String)resetResult.get("/"));

          // Succeeds whenever the byte user parameter is configured, whatever newPin holds.
          // Otherwise newPin must be present and not "0" after trimming: " 0 " or a missing key
          // gives the not-matched dialog.
          if ((AppConfig.settings.isUserParamInBytes()) || ((newPin != null) && (!(newPin != null) || (!newPin.trim().equals("0")))))
          {
            try{
              AlertDialog.Builder successBuilder = new AlertDialog.Builder(ForgetPinActivity.this);

              successBuilder.setMessage(getResources().getString(R.string.pin_reset_success_msg)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                  // OK opens SettingsActivity; this screen is not finished, so it stays
                  // underneath.
                  dialog.dismiss();
                  Intent intent = new Intent();
                  intent.setClass(ForgetPinActivity.this, SettingsActivity.class);
                  startActivity(intent);
                }
              });
              AlertDialog successDialog = successBuilder.create();
              if (!isFinishing()) {
            	  successDialog.show();
              }
            }
            catch (Exception e)
            {
              // Falls back to the shared infoDialog, showing the exception's message.
              infoDialog.setMessage(e.getMessage());
              infoDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                  dialog.dismiss();
                }
              });
              if (!isFinishing()) {
            	  infoDialog.show();
              }
            }
          }
          else
          {
            AlertDialog.Builder mismatchBuilder = new AlertDialog.Builder(ForgetPinActivity.this);

            mismatchBuilder.setMessage(getResources().getString(R.string.pin_hint_not_matched)).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int id){
                dialog.dismiss();
              }
            });
            AlertDialog mismatchDialog = mismatchBuilder.create();
            if (!isFinishing()) {
        	  mismatchDialog.show();
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    protected void onPreExecute()
    {
      super.onPreExecute();
      try
      {
        // Same progress dialog as the hint fetch, with a different message.
        progressDialog.setMessage(getResources().getString(R.string.processing_request));
        if (!isFinishing()) {
        	progressDialog.show();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
