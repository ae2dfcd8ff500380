package com.ixderex.phonecut;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Stands in for printing through the cloud print box, for which the first commit gives no address, protocol or
 * member: the screen only says that printing through it is not available here.
 */
public class CustomPicCloudBoxActivity extends SimpleTitleActivity {
    public CustomPicCloudBoxActivity() {
        super(R.string.print_box);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_text)).setText(R.string.tip_print_unavailable);
    }
}
