/*
 * Shows a list of DTI results, taken either from the launching intent or fetched from the
 * configured DTI URL, and opens DtiDetailsActivity for a tapped row. When the results come from
 * the intent and the terms have not yet been accepted, DtiTermsActivity is started with request
 * code 1001, and onActivityResult then shows the list or closes the screen. Otherwise LoadDtiTask
 * downloads and parses the results in the background; on failure it shows a dialog whose OK button
 * finishes the activity.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.DtiListAdapter;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;

import ph.com.utrade.stock.R;

public class DtiActivity extends MainActivity {
    
    private ProgressDialog          progressDialog;
    private HttpHelper              dtiService;
    private TextView                dateLabel, noDtiMessage;
    private ListView                dtiList;
    private String                  accountCode;
    /**
     * Incremented on each LoadDtiTask start; no shown code reads it.
     */
    private int                     attemptCount = 0;
    
    /**
     * Holds the list from the intent so onActivityResult can show it after the terms screen
     * returns.
     */
    ArrayList<DtiResult>            dtiResults;
    
    /**
     * Closing this dialog with OK also finishes the activity, so any load error ends the screen.
     */
    private void showErrorDialog(String errorMsg){
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(errorMsg)
        .setPositiveButton(getResources().getString(R.string.dialog_button_ok),
        new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                DtiActivity.this.finish();
            }
        });

        alertbox.create().show();
    }
    
    private void showResults(final ArrayList<DtiResult> results){
        // A non-empty list hides the date label and fills the list. An empty list hides the list
        // and shows the no-results message.
        if (results.size() > 0){
            dateLabel.setVisibility(View.GONE);
            DtiListAdapter adapter;
            adapter = new DtiListAdapter(this, R.layout.custom_row_dti, results);
            
            dtiList.setAdapter(adapter);
            dtiList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The tapped position indexes directly into the captured list, so this relies
                    // on the adapter showing results in list order.
                    DtiResult result = results.get(arg2);
                    
                    Intent intent = new Intent();
                    intent.setClass(DtiActivity.this, DtiDetailsActivity.class);
                    intent.putExtra("id", result.getId());
                    intent.putExtra("symbol_COMMON", result.getSymbolCommon());
                    intent.putExtra("exchange_symbol", result.getExchangeSymbol());
                    intent.putExtra("isin", result.getIsin());
                    intent.putExtra("trade_type", result.getTradeType());
                    startActivity(intent); 
                }
            });
        }
        else {
            noDtiMessage.setVisibility(View.VISIBLE);
            dtiList.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 1001){
            // A result code of 0 (RESULT_CANCELED) closes the screen. Any other code records
            // acceptance for the whole app, so later visits skip the terms screen. Other request
            // codes are ignored.
            if (resultCode == 0){
                this.finish();
            }
            else{
                AppConfig.dtiTermsAccepted = true;
                showResults(dtiResults);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dti);
        
        titleView.setText(getResources().getString(R.string.dti_module_title));
        iconView.setImageResource(R.drawable.menuicon_dti);
        
        dtiService = new HttpHelper();
        progressDialog = new ProgressDialog(DtiActivity.this);
        
        dtiList = (ListView) findViewById(R.id.lv_dti);
        dateLabel = (TextView) findViewById(R.id.tv_dti_date);
        noDtiMessage = (TextView) findViewById(R.id.tv_no_dti_msg);
        noDtiMessage.setVisibility(View.GONE);
        
        dtiResults = new ArrayList<DtiResult>();
        
        Bundle params = getIntent().getExtras();
        if ((params != null) && params.containsKey("DTI_RESULT_ARRAYLIST")){
            dtiResults = params.getParcelableArrayList("DTI_RESULT_ARRAYLIST");
            
            if (!AppConfig.dtiTermsAccepted){
                Intent intent = new Intent();
                intent.putExtra("IS_FROM_DTI", true);
                intent.setClass(this, DtiTermsActivity.class);
                startActivityForResult(intent, 1001);
            }
            else {
                showResults(dtiResults);
            }
        }
        else {
            // The account number is passed to the task, where it is used only in the log line; the
            // request itself uses only the configured URL.
            accountCode = ((StockApplication) getApplication()).getTradeAccount().getAccountNo();
            new LoadDtiTask().execute(accountCode);
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }
    
    private class LoadDtiTask extends AsyncTask<String, Void, Exception> {
        private ArrayList<DtiResult> results;
        private Exception error = null;
        private String response = null;
        
        @Override
        protected Exception doInBackground(String... args){
            
            String accountCode = args[0];
            AppLogger.log("[DTI] API:"+accountCode);
            
            try {
                // Both catch branches keep the exception, and on failure results stays null;
                // onPostExecute chooses the error dialog or the list based on the returned
                // exception.
                response = dtiService.get(AppConfig.settings.getDtiUrl());
                results = DeviceUtil.parseDtiResults(response);                
            }
            catch (IOException e) {
                error = e;
                e.printStackTrace();
            }
            catch (Exception e) {
                error = e;
                e.printStackTrace();
            }
            
            return error;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
            
            // The dialog is dismissed only while it is showing and the activity is not finishing.
            if (progressDialog.isShowing() && !isFinishing())
                progressDialog.dismiss();
            
            if (e != null){
                showErrorDialog(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            else {
                showResults(results);
            }
        }
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            
            attemptCount++;
            progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
            // The dialog is not shown a second time if an earlier start left it open.
            if (!progressDialog.isShowing() && !isFinishing())
                progressDialog.show();
        }
    }
}
