package com.telvifen.apps.postexoma;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a server notification: the "title" and "description" String extras, and a button that
 * closes the screen.
 */
public class PopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        ((TextView) findViewById(R.id.popup_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.popup_description)).setText(getIntent().getStringExtra("description"));
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                finish();
                break;
        }
    }
}
