package com.ixderex.phonecut;

public class CustomPicPrintServerActivity extends SimpleTitleActivity {
    public CustomPicPrintServerActivity() {
        super(R.string.print_pc);
    }
}
