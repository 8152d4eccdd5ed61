/*
 * Shows web content in a WebView from one of two intent extras. A "url" extra is loaded directly.
 * A "slug" extra triggers ApiCall.getPage, and the first page's "content" HTML is inserted into
 * the bundled index.html template before loading. JavaScript, DOM storage and built-in zoom are
 * enabled for both paths. Back navigation goes through onClick on back_btn.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebViewActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webview);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // "url" wins when both extras are present. With neither extra nothing is loaded, and the
        // WebView stays blank.
        if(getIntent() != null && getIntent().hasExtra("url")){
            String url = getIntent().getStringExtra("url");
            webView.loadUrl(url);
        }else if(getIntent() != null && getIntent().hasExtra("slug")){
            String slug = getIntent().getStringExtra("slug");
            callGetPageApi(slug);
        }
    }

    /**
     * The progress dialog is not cancelable and stays up until one of the callbacks dismisses it.
     */
    public void callGetPageApi(String slug){
        progressDialog.show();
        ApiCall.getPage(slug, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(progressDialog!=null)progressDialog.dismiss();

                // An empty "page" array, or a first entry without a "content" string, shows the
                // error like a failed request.
                if(response.isSuccessful() && response.body()!=null && response.body().getAsJsonArray("page").size() > 0
                        && response.body().getAsJsonArray("page").get(0).getAsJsonObject().get("content") instanceof JsonPrimitive){
                    String htmlCode = response.body().getAsJsonArray("page").get(0).getAsJsonObject().get("content").getAsString();
                    loadPageFromHtmlCode(htmlCode);
                }else{
                    Toast.makeText(WebViewActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(progressDialog!=null)progressDialog.dismiss();
                Toast.makeText(WebViewActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * String.replace substitutes every "{{content}}" occurrence in the template. The asset base
     * URL lets relative links and resources in the page resolve against the app's assets folder.
     */
    public void loadPageFromHtmlCode(String htmlCode){
        String html = Utils.loadJSONFromAsset("index.html", this);	//there is a file index.html in the assets folder to load in the webview
        html = html.replace("{{content}}", htmlCode);
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    /**
     * Only back_btn is handled. It closes this screen and returns to the one that opened it.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
