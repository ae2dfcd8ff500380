package com.ixderex.phonecut;

public class CustomPicCloudBoxActivity extends SimpleTitleActivity {
    public CustomPicCloudBoxActivity() {
        super(R.string.print_box);
    }
}
