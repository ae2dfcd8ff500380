package com.ixderex.phonecut;

public class CutStatisticsActivity extends SimpleTitleActivity {
    public CutStatisticsActivity() {
        super(R.string.cut_statistics);
    }
}
