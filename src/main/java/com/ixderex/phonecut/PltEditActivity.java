package com.ixderex.phonecut;

public class PltEditActivity extends SimpleTitleActivity {
    public PltEditActivity() {
        super(R.string.edit_cut_file);
    }
}
