/*
 * Shows one news item either as a web page or as a downloaded PDF research report, chosen in
 * onCreate by comparing the NEWS_SOURCE extra with the configured research source. On the web
 * path, buildElasticUrl produces the address, the WebView loads it, and ElasticNewsWebViewClient
 * hands a few hosts to outside apps after the user confirms. On the PDF path, buildResearchUrl
 * produces the address, write permission is checked or requested, PdfDownloadTask saves the file
 * into the private users directory, and openPdfFile hands it to a viewer launched with request
 * code 1, whose return closes this screen. onResume attaches this activity as the quote stream
 * listener, so status replies reach messageHandler, which ends the session when the stream reports
 * a status other than "0".
 */
package com.valrotia.android.stock.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.SessionTimer;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ph.com.utrade.stock.R;

public class ElasticNewsDetailsActivity extends MainActivity implements QuoteStream.QuoteListener {

    private WebView newsWebView;
    private ProgressDialog progressDialog;
    /**
     * Quote stream taken from the application in onResume. It is paused in onPause and stopped by
     * messageHandler when the session ends.
     */
    private QuoteStream newsManager;

    private String newsUrl;
    /**
     * These start empty, so a missing extras bundle gives an empty source and id. A bundle that
     * lacks the keys sets them to null instead, because getString returns null for an absent key.
     */
    private String newsSource = "";
    private String newsId = "";

    /**
     * Runs on the thread the Handler was created on, so replies posted from onStatusReceived can
     * touch views. A reply is acted on only when it has at least three entries and entry 2 is not
     * "0". For example, [a, msg, "1"] stops the quote stream and the polling loop, closes the menu
     * and shows msg as the session-expired message. [a, msg, "0"] or a two-entry list does
     * nothing.
     */
    final Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            List<String> response = (List<String>) msg.obj;
            if (response != null) {
                if (response.size() > 2) {
                    if (!response.get(2).equals("0")) {
                        if (newsManager != null) {
                            newsManager.stop();
                        }

                        LoadingIndicator pollingThread = LoginActivity.pollingThread;
                        if (pollingThread != null) {
                            pollingThread.stop();
                        }

                        if (menuController.isShowing()) {
                            menuController.dismiss();
                        }

                        if (!isFinishing()) {
                            showSessionExpired(response.get(1));
                        }
                    }
                }
            }
        }
    };

    /**
     * Does nothing below Android 6.0, where the permission is granted at install. Otherwise, if
     * the permission is not yet granted, it either explains first through showPermissionRationale
     * or asks directly. Both paths use request code 999, which onRequestPermissionsResult matches
     * to start the download.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionRationale();
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            999);
                }
            }
        }
    }


    /**
     * The request is sent only after the user taps OK. If the dialog is closed any other way, no
     * request is sent and no download starts.
     */
    private void showPermissionRationale() {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.request_perm_write_ex_title))
                .setMessage(getResources().getString(R.string.request_perm_write_ex_msg))
                .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ActivityCompat.requestPermissions(ElasticNewsDetailsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
                    }
                }).create().show();
    }

    /**
     * Hands the reply to messageHandler, so the session check runs on the handler's thread rather
     * than the caller's.
     */
    @Override
    public void onStatusReceived(List<String> response) {

        Message msgObj = messageHandler.obtainMessage();
        msgObj.obj = response;
        messageHandler.sendMessage(msgObj);
    }

    /**
     * Request code 1 is the one openPdfFile uses to launch the PDF viewer. Returning from the
     * viewer, with any result code, therefore closes this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult: requestCode=" + requestCode + ", result=" + resultCode);

        if (requestCode == 1) {
            finish();
        }
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppConfig.settings.isResearchModule()) {
            titleView.setText(getResources().getString(R.string.research_module_title));
        } else {
            titleView.setText(getResources().getString(R.string.news_module_title));
        }
        iconView.setImageResource(R.drawable.selector_back_button);
        iconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
            }
        });
        menuButton.setVisibility(View.INVISIBLE);

        setContentView(R.layout.news_web_view);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            newsSource = extras.getString("NEWS_SOURCE");
            newsId = extras.getString("NEWS_ID");
        }

        newsWebView = (WebView) findViewById(R.id.newsWebView);
        progressDialog = new ProgressDialog(this);

        // A null source skips the research branch and goes to the web branch, and the comparison
        // ignores case. In the research branch the PDF is named after the id, so id 123 gives
        // 123.pdf. The download starts at once only if write permission is already held; otherwise
        // it starts later from onRequestPermissionsResult.
        if (newsSource != null && newsSource.equalsIgnoreCase(AppConfig.settings.getResearchSource())) {
            newsUrl = buildResearchUrl(newsId);

            String fileName = newsId + ".pdf";
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if  (permissionCheck == PackageManager.PERMISSION_GRANTED){
                System.out.println("debugElastic: permission granted.");
                new PdfDownloadTask().execute(newsUrl, fileName);
            } else {
                requestStoragePermission();
            }
        } else {

            // When no broker code is stored, the default empty string still produces a bh=
            // parameter, with no value after it.
            String brokerCode = prefs.getString("BROKER_CODE", "");
            newsUrl = buildElasticUrl(newsId, newsSource, brokerCode);
            AppLogger.log("newsSource=" + newsSource + ", Elastic News Url=" + newsUrl);

            // JavaScript and DOM storage are enabled, and both clients are set, before loadUrl, so
            // the first load already goes through them.
            newsWebView.getSettings().setJavaScriptEnabled(true);
            newsWebView.getSettings().setDomStorageEnabled(true);
            newsWebView.setWebViewClient(new ElasticNewsWebViewClient());
            newsWebView.setWebChromeClient(new WebChromeClient() {

                // Called repeatedly as loading advances. Calling show() on a dialog that is
                // already visible keeps it up, and it is dismissed at 100. The dialog therefore
                // stays up from the first callback until the page finishes.
                public void onProgressChanged(WebView view, int progress) {

                    if (!isFinishing()) {
                        progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                        progressDialog.show();
                    }

                    if (progress == 100) {
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

            });

            newsWebView.loadUrl(newsUrl);
        }

    }


    /**
     * Dismisses a still-visible dialog so its window is not left attached after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Pauses the shared quote stream while the screen is hidden; onResume resumes it and registers
     * this listener again. Exceptions from either step are printed and swallowed.
     */
    @Override
    public void onPause() {

        try {
            super.onPause();

            if (newsManager != null) {
                newsManager.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only request code 999. An empty grantResults array, as on a cancelled request,
     * counts as a denial. On Android 10 and later the download runs whatever the result. The URL
     * and file name are rebuilt here the same way onCreate builds them.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 999: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    newsUrl = buildResearchUrl(newsId);
                    String fileName = newsId + ".pdf";

                    AppLogger.log("debugElastic==Research report URL: " + newsUrl);
                    new PdfDownloadTask().execute(newsUrl, fileName);
                } else {

                    showErrorDialog(getResources().getString(R.string.request_perm_write_ex_denied));
                }
                return;
            }
        }
    }

    /**
     * The session timer and quote stream are resumed only when they are paused. The stream is
     * fetched from the application each time, but the listener is set only when the stream is
     * resumed, so a stream that is not paused keeps whatever listener it had.
     */
    @Override
    protected void onResume() {

        super.onResume();

        SessionTimer sessionTimer = MainActivity.sessionTimer;
        if (sessionTimer != null) {
            if (sessionTimer.isPaused()) {
                sessionTimer.resume();
            }
        }

        StockApplication app = (StockApplication) getApplication();
        newsManager = app.getQuoteStream();
        if (newsManager != null && newsManager.isPaused()) {
            newsManager.setListener(this);
            newsManager.resume();
        }

    }

    /**
     * Downloads into the private users directory and reports failure by returning an Exception.
     * onPostExecute then either opens the file or deletes it and shows the error. The parameters
     * are the URL, then the file name.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, Exception> {

        private Exception error = null;
        private String sourceUrl;
        private String fileName;
        private File targetFile;
        /**
         * Both start true, so an existing directory, or an already cached file, counts as ready. A
         * false from mkdir or createNewFile turns into the storage error below.
         */
        private boolean dirReady = true;
        private boolean fileReady = true;

        @Override
        protected Exception doInBackground(String... params) {

            sourceUrl = params[0];
            fileName = params[1];

            // Uses MainActivity.appContext rather than the activity. This is the same directory
            // that openPdfFile reads from.
            File usersDir = MainActivity.appContext.getDir("users", Context.MODE_PRIVATE);

            try {
                if (!usersDir.exists()) {
                    dirReady = usersDir.mkdir();
                }

                if (dirReady) {

                    targetFile = new File(usersDir, fileName);

                    // An existing file is reused with no download, so reopening a report that was
                    // already fetched needs no network.
                    if (!targetFile.exists()) {

                        /** Check number of existing pdf in the folder **/
                        File fileDir = usersDir;

                        // Counts every entry in the directory, not only PDFs. With 11 entries, all
                        // of them are deleted before the new file is created; with 10, none are
                        // deleted.
                        if (fileDir.listFiles().length > 10) {
                            String[] allPdfFiles = fileDir.list();
                            for (int i = 0; i < allPdfFiles.length; i++) {
                                // Delete each file
                                new File(fileDir, allPdfFiles[i]).delete();
                            }
                        }

                        // The empty file is created before downloading. If createNewFile returns
                        // false, the download still runs, but the storage error is set afterwards
                        // and onPostExecute deletes the file.
                        fileReady = targetFile.createNewFile();
                        FileDownloader.download(sourceUrl, targetFile);
                    }
                }

                if (!dirReady || !fileReady) {
                    error = new Exception("Unable to create file/folder in external storage. Please try again later.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Input/output failures, from file creation or FileDownloader, get the network
                // message, and any other exception gets the generic one. The original exception is
                // only printed.
                error = new Exception("ERROR_9998-Network/Server Not Reachable.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            } catch (Exception e) {
                e.printStackTrace();
                error = new Exception("ERROR_9999.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            }

            return error;
        }

        @Override
        protected void onPostExecute(Exception result) {

            super.onPostExecute(result);

            // The dialog is dismissed only when the activity is not finishing.
            if (progressDialog.isShowing()) {
    			if (!ElasticNewsDetailsActivity.this.isFinishing()) {
    				progressDialog.dismiss();
    			}
    		}

            // On success, the file is opened by name. On failure, any file that was created is
            // removed, so the existence check on the next attempt does not reuse a partial
            // download as a cached copy.
            if (result == null) {
                openPdfFile(fileName);
            } else {
                /** Error occur, delete the pdf. **/
                if (targetFile != null) {
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                }
                
                DeviceUtil.showError(result, ElasticNewsDetailsActivity.this);
            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (progressDialog != null) {
    			if (!ElasticNewsDetailsActivity.this.isFinishing()) {
    				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
    				progressDialog.show();
    			}
    		}
        }
    }

    /**
     * Keeps navigation inside this WebView, except for URLs containing pdf.reuters.com or
     * play.google.com, which are offered to another app after the user confirms. Matching looks
     * for the text anywhere in the URL, so a query string containing either text also matches.
     */
    public class ElasticNewsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            if (url.contains("pdf.reuters.com") || (url.contains("play.google.com"))) {
                try {
                    new AlertDialog.Builder(ElasticNewsDetailsActivity.this).setMessage(getResources().getString(R.string.news_external_web_warning))
                            .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Opens the URL with ACTION_VIEW. If no app can handle it, the
                                    // no-viewer toast is shown.
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        System.out.println(ex);
                                        Toast.makeText(ElasticNewsDetailsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).create().show();

                } catch (Exception ex) {
                    // A failure while building or showing the dialog also ends in the no-viewer
                    // toast. The URL is still not loaded in the WebView, because true is returned.
                    System.out.println(ex);
                    Toast.makeText(ElasticNewsDetailsActivity.this, getResources().getString(R.string.no_pdf_viewer_found), Toast.LENGTH_LONG).show();
                }

                return true;
            } else {
                // Other URLs are loaded in this same WebView, and true is returned so the system
                // does not also handle them.
                view.loadUrl(url);
                return true;
            }
        }

        /**
         * Load errors are ignored, so no message is shown for a failed page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }
    }

    /**
     * Appends fixed query parameters to the configured base, starting directly with t=7, so the
     * base must end where a parameter can start. Values are inserted as given, ex is always empty,
     * and ts is the current time in milliseconds. For example, id 123 and source ABC give the
     * base, then t=7&nid=123&ns=ABC&ex=&spc= and the sponsor code, &bh= and the broker code, then
     * &appId=LP&rdt=P&ts= and the time.
     */
    public String buildElasticUrl(String newsId, String newsSource,
                                  String brokerCode) {

        String exchangeCode = "";
        String urlParams = AppConfig.settings.getElasticNewsUrl() + "t=7&nid=" + newsId + "&ns="
                + newsSource + "&ex=" + exchangeCode + "&spc="
                + AppConfig.settings.getSponsorCode() + "&bh=" + brokerCode
                + "&appId=LP&rdt=P&ts="
                + Long.toString(System.currentTimeMillis());

        return urlParams;
    }

    /**
     * No separator is added before id, so the configured research base must already end with one.
     * Id 123 gives the base followed by id=123.
     */
    public String buildResearchUrl(String newsId) {

        String urlParams = AppConfig.settings.getResearchReportUrl() + "id=" + newsId;
        return urlParams;

    }

    /**
     * The OK button only closes the dialog. Nothing is shown while the activity is finishing, and
     * any failure while building or showing the dialog is printed and dropped.
     */
    public void showErrorDialog(String errorMsg) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMsg).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });

            // Create the AlertDialog
            AlertDialog dialog = builder.create();

            if (!isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the path from the users directory that PdfDownloadTask writes to. The file is
     * exposed through the FileProvider authority, which is the package name plus .provider, and
     * the viewer is given read access to that URI. The viewer is launched with request code 1, so
     * onActivityResult closes this screen when it returns. If no app handles PDFs, a toast is
     * shown and the screen stays open.
     */
    public void openPdfFile(String fileName) {

        File usersDir = MainActivity.appContext.getDir("users", Context.MODE_PRIVATE);
        File file = new File(usersDir.getAbsolutePath() + "/" + fileName);
        Uri path = FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        System.out.println("debugElastic==path:" + path.toString());

        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ElasticNewsDetailsActivity.this,
                    "No application to view pdf file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
