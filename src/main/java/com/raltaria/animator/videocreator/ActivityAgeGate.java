package com.raltaria.animator.videocreator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;

import com.raltaria.animator.videocreator.util.AgeCalculator;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.util.Calendar;
import java.util.Date;

/**
 * The age gate that home opens on a new install: stores the birth date that the user gives and
 * returns the age in years under "age"; backing out returns RESULT_CANCELED.
 */
public class ActivityAgeGate extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_gate);

        final DatePicker birthDate = findViewById(R.id.birthDate);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // clear() resets every field, including the time of day, so the stored birth date
                // is midnight and not the hour of the tap.
                calendar.clear();
                // DatePicker months are zero-based like Calendar's, so they pass through
                // unchanged.
                calendar.set(birthDate.getYear(), birthDate.getMonth(), birthDate.getDayOfMonth());
                Date date = calendar.getTime();
                App.setUserBirthday(ActivityAgeGate.this, date);
                setResult(RESULT_OK, new Intent().putExtra("age", AgeCalculator.yearsSince(date)));
                finish();
            }
        });
    }
}
