/*
 * Lists past cuts from ParmUtil's two parallel lists, product and time, with one row per pair
 * under a total count.
 */
package com.ixderex.phonecut;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.util.ParmUtil;

import java.util.ArrayList;
import java.util.List;

/** The cuts the cut screens recorded (statistics and cut_time): each product with its date, and how many. */
public class CutStatisticsActivity extends AppCompatActivity {
    private ParmUtil getParam = new ParmUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_statistics);
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        List<String> cuts = new ArrayList<String>();
        // The lists are paired by index, and the loop stops at the shorter one. With 5 products
        // and 4 times, 4 rows are shown and the total reads 4. Empty lists give no rows and a
        // total of 0.
        for (int i = 0; i < getParam.getCutProduct().size() && i < getParam.getCutTime().size(); i++) {
            cuts.add(getParam.getCutProduct().get(i) + "  " + getParam.getCutTime().get(i));
        }
        ((TextView) findViewById(R.id.tv_all_num)).setText(getString(R.string.total_data) + cuts.size());
        ((ListView) findViewById(R.id.lv_statistics)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cuts));
    }
}
