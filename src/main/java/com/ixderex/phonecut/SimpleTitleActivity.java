/*
 * Base for screens that show only a title and a back arrow: a subclass passes a string resource id
 * to the constructor, and onCreate inflates the shared simple layout, sets that title and makes
 * the back arrow finish the screen.
 */
package com.ixderex.phonecut;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that shows its title and goes back. */
public abstract class SimpleTitleActivity extends AppCompatActivity {
    private final int titleRes;

    protected SimpleTitleActivity(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        ((TextView) findViewById(R.id.tv_title)).setText(titleRes);
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
