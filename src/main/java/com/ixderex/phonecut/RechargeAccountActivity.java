package com.ixderex.phonecut;

public class RechargeAccountActivity extends SimpleTitleActivity {
    public RechargeAccountActivity() {
        super(R.string.product_consumables);
    }
}
