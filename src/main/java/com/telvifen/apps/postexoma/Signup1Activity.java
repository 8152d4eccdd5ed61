/*
 * First signup step: the user picks teacher or student with two radio buttons kept exclusive by
 * their listeners, and the next button passes the choice to Signup2Activity as the "isProf" extra.
 */
package com.telvifen.apps.postexoma;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;

public class Signup1Activity extends AppCompatActivity {

    AppCompatRadioButton profRadioBtn, studentRadioBtn;
    /**
     * Defaults to false, so pressing next without choosing sends the student role.
     */
    boolean isProf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        profRadioBtn = findViewById(R.id.prof_radioBtn);
        studentRadioBtn = findViewById(R.id.studiant_radioBtn);

        // The two radio buttons are kept mutually exclusive by hand
        profRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the other button to the opposite state fires its listener, which sets
                // this button to the state it already has, so the chain stops after one round.
                studentRadioBtn.setChecked(!isChecked);
                // isProf changes only when a button is checked, never when it is unchecked; the
                // other listener sets it for the side that became checked.
                if (isChecked) isProf = true;
            }
        });
        studentRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profRadioBtn.setChecked(!isChecked);
                if (isChecked) isProf = false;
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                Intent intent = new Intent(Signup1Activity.this, Signup2Activity.class);
                // Sent as a boolean extra under the key "isProf" for the next signup screen.
                intent.putExtra("isProf", isProf);
                startActivity(intent);
                break;
        }
    }
}
