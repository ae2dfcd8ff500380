package com.ixderex.phonecut;

public class ChangePassActivity extends SimpleTitleActivity {
    public ChangePassActivity() {
        super(R.string.change_pass);
    }
}
