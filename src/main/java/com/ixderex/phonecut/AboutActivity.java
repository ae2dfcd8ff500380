package com.ixderex.phonecut;

public class AboutActivity extends SimpleTitleActivity {
    public AboutActivity() {
        super(R.string.about);
    }
}
