/*
 * Shows a search screen with a text input, a clear button and a back button; the text watcher is
 * attached in onCreate and detached in onDestroy.
 */
package com.raltaria.animator.videocreator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class SearchActivity extends AppCompatActivity {

    private EditText searchInput;

    /**
     * Every callback is empty, so typing has no effect yet.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override public void afterTextChanged(Editable s) {}
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.searchBack:
                    // The back button has no action here
                    break;
                case R.id.searchClear:
                    // Setting empty text also fires the text watcher's callbacks.
                    searchInput.setText("");
                    break;
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        findViewById(R.id.searchBack).setOnClickListener(buttonClickListener);
        findViewById(R.id.searchClear).setOnClickListener(buttonClickListener);
        searchInput = (EditText) findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(textWatcher);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher added in onCreate, since searchInput is always set by then.
        searchInput.removeTextChangedListener(textWatcher);
    }
}
