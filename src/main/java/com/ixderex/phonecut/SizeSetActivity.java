/*
 * Shows the two saved custom film sizes in editable boxes and, on save, rebuilds
 * ParmUtil.customSizeMapList from those boxes and persists it.
 */
package com.ixderex.phonecut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.CommonTool;
import com.ixderex.util.ParmUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Edits the two custom film sizes (width and length in mm) that the cutting screens offer as boxes 7 and 8. */
public class SizeSetActivity extends AppCompatActivity {
    private ParmUtil getParam = new ParmUtil();
    private CommonTool getComm;
    private EditText[] widthEdits, lengthEdits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_set);
        getComm = new CommonTool(this);
        // A status of -1 means the process was restored without the splash, so the shared size
        // list may not be loaded; every screen is closed and the app starts over, and the return
        // skips the view setup.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            AppManager.getAppManager().finishAllActivity();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        widthEdits = new EditText[]{findViewById(R.id.et_w1), findViewById(R.id.et_w2)};
        lengthEdits = new EditText[]{findViewById(R.id.et_l1), findViewById(R.id.et_l2)};
        List<Map<String, String>> sizes = ParmUtil.customSizeMapList;
        // At most two saved sizes are shown; a box with no saved size stays empty.
        for (int i = 0; i < sizes.size() && i < 2; i++) {
            widthEdits[i].setText(sizes.get(i).get("wSize"));
            lengthEdits[i].setText(sizes.get(i).get("lSize"));
        }
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSizes();
            }
        });
    }

    private void saveSizes() {
        // The list is cleared before it is refilled, so an empty or non-positive box drops its
        // size, and a valid second size then becomes the first entry.
        ParmUtil.customSizeMapList.clear();
        for (int i = 0; i < 2; i++) {
            String w = widthEdits[i].getText().toString().trim();
            String l = lengthEdits[i].getText().toString().trim();
            try {
                if (w.length() > 0 && l.length() > 0 && Integer.parseInt(w) > 0 && Integer.parseInt(l) > 0) {
                    Map<String, String> size = new HashMap<String, String>();
                    // The parsed number is stored rather than the typed text, so "007" is saved as
                    // "7".
                    size.put("wSize", String.valueOf(Integer.parseInt(w)));
                    size.put("lSize", String.valueOf(Integer.parseInt(l)));
                    ParmUtil.customSizeMapList.add(size);
                }
            } catch (NumberFormatException e) {
                // A size too large to read is dropped like an empty one.
            }
        }
        // Saving runs after the list is rebuilt, so the stored sizes match the boxes.
        getParam.saveCustomSize(this);
        getComm.showText(getString(R.string.tip_successful_operation));
        finish();
    }
}
