/*
 * Hosts a WebView with JavaScript and built-in zoom turned on, and loads the page at chatUrl only
 * when the arguments contain a "chat" key.
 */
package com.telvifen.apps.postexoma.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.telvifen.apps.postexoma.R;

public class WebFragment extends Fragment {

    WebView webView;
    Context mContext;
    ProgressDialog progressDialog;

    String chatUrl = "https://app.example/tawkchat.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.webview);
        mContext = getActivity();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        // With cancelable set to false, the dialog cannot be dismissed by the user while it is
        // showing.
        progressDialog.setCancelable(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        Bundle bundle = getArguments();

        // A null Bundle, or one without the "chat" key, leaves the WebView with no page loaded.
        if (getArguments() != null && getArguments().containsKey("chat")) webView.loadUrl(chatUrl);
        else if (bundle != null) bundle.containsKey("about");
        return view;
    }
}
