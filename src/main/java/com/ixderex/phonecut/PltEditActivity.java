package com.ixderex.phonecut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.data.SpClassPoint;
import com.ixderex.data.SpPoint;
import com.ixderex.util.AES;
import com.ixderex.util.AppManager;
import com.ixderex.util.Base64Utils;
import com.ixderex.util.CommonTool;
import com.ixderex.util.EasyAES;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.RedPltFileToPoint;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.ServerReplyHandler;
import com.ixderex.view.DrawModelPagePltView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;

/**
 * The cut-file editor: scales the model's outline to a new width and length and saves it as the model's
 * edited copy (AES, listed in modified_info), which the cut screens then draw and cut. Extra
 * "IS_BACK_MAIN_POSITION" names the cut screen that opened it (0 Other, 1 Back, 2 Tearing); that screen
 * has finished, so leaving starts it again.
 */
public class PltEditActivity extends AppCompatActivity implements ServerReplyHandler.OnReplyListener {
    private ParmUtil getParam = new ParmUtil();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private CommonTool getComm;
    private ServerReplyHandler mHandler;
    private DrawModelPagePltView plt_view;
    private TextView tv_show_x, tv_show_y;
    private EditText et_width, et_length;
    private String modifiedPath;
    // the outline being edited, moved to the origin; null until it is read
    private RedPltFileToPoint redPltFileToPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plt_edit);
        AppManager.getAppManager().addActivity(this);
        getComm = new CommonTool(this);
        mHandler = new ServerReplyHandler(this, 1009);
        plt_view = findViewById(R.id.plt_view);
        tv_show_x = findViewById(R.id.tv_show_x);
        tv_show_y = findViewById(R.id.tv_show_y);
        et_width = findViewById(R.id.et_width);
        et_length = findViewById(R.id.et_length);
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToCutScreen();
            }
        });
        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlt();
            }
        });
        readPlt();
    }

    @Override
    public void onBackPressed() {
        backToCutScreen();
    }

    /** The edited copy when one is listed, else the local data, else the server's plot (behind the machine binding). */
    private void readPlt() {
        boolean isLocal = !ParmUtil.modelUrl.contains("brand=");
        if (isLocal) {
            modifiedPath = ParmUtil.modelUrl + "md.th";
        } else {
            modifiedPath = getLocalFilePath(ParmUtil.catName, ParmUtil.brandName, ParmUtil.modelName) + "md.th";
        }
        try {
            if (getParam.getModifiedProductInfo().contains(modifiedPath)) {
                showPlt(AES.decrypt(getParam.readToText(modifiedPath)));
            } else if (isLocal) {
                showPlt(AES.decrypt(getParam.readToText(ParmUtil.modelUrl)));
            } else if (ParmUtil.isNowMatchUser) {
                mHandler.showLoading(getString(R.string.show_state35) + "...", false);
                getNewOrder.getPltData(mHandler, getParam.getUser(), getParam.getToken(), getParam.getUseVersionState() ? "1" : "2",
                        ParmUtil.catName, ParmUtil.brandName, ParmUtil.modelName);
            } else {
                getComm.showText(getString(R.string.tip_no_match_machine));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReply(String backData) {
        handlePltData(backData);
    }

    /** The server's answer to getPltData, read as the cut screens read it. */
    private void handlePltData(String backData) {
        try {
            JSONObject back = new JSONObject(backData);
            if (back.getInt("code") == 107) {
                getComm.showText(getString(R.string.login_info_expired));
            } else if (back.getInt("code") == 100) {
                String strData = back.getString("data");
                if (strData.equals("{\"name\":\"getpltdata\",\"return\":\"file does not exist\"}")) {
                    getComm.showText(getString(R.string.error_model_unexit));
                } else if (strData.equals("{\"name\":\"getpltdata\",\"return\":\"Insufficient Balance\"}")) {
                    getComm.showText(getString(R.string.error_insufficient_downloads));
                } else {
                    // The server took a download for it, as for a cut.
                    if (getParam.getUseVersionState()) {
                        getParam.setUsable(String.valueOf(Integer.parseInt(getParam.getUsable()) - 1));
                    }
                    showPlt(EasyAES.dencryptStringOld(strData));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Draws the outline as the cut screens draw an edited copy and shows its width and length. */
    private void showPlt(String pltText) {
        redPltFileToPoint = new RedPltFileToPoint();
        redPltFileToPoint.getCuttingString(pltText);
        redPltFileToPoint.OffsetOrigin(redPltFileToPoint.getPointMinX(), redPltFileToPoint.getPointMinY());
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        tv_show_x.setText(nf.format((float) redPltFileToPoint.getMaxXLenght() / 40) + " mm");
        tv_show_y.setText(nf.format((float) redPltFileToPoint.getMaxYLenght() / 40) + " mm");
        // The view takes its own copy of the lines, so the mirror for showing is undone after.
        redPltFileToPoint.DataMirror(0, 1);
        plt_view.init(this, redPltFileToPoint.getSpClassPoints(), redPltFileToPoint.getMaxXLenght(), redPltFileToPoint.getMaxYLenght(), false);
        redPltFileToPoint.DataMirror(0, 1);
    }

    /** Scales the outline to the entered size in mm, writes it as the model's edited copy and goes back to cut it. */
    private void savePlt() {
        double width = mm(et_width);
        double length = mm(et_length);
        if (width <= 0 || length <= 0) {
            getComm.showText(getString(R.string.tip_input_empty));
            return;
        }
        if (redPltFileToPoint == null) {
            return;
        }
        double scaleX = width * 40 / redPltFileToPoint.getMaxXLenght();
        double scaleY = length * 40 / redPltFileToPoint.getMaxYLenght();
        for (SpClassPoint layer : redPltFileToPoint.getSpClassPoints()) {
            for (SpPoint point : layer.getPointList()) {
                point.setX((int) Math.round(point.getX() * scaleX));
                point.setY((int) Math.round(point.getY() * scaleY));
            }
        }
        try {
            File file = new File(modifiedPath);
            file.getParentFile().mkdirs();
            writeText(file, AES.encrypt("IN;" + RedPltFileToPoint.body(redPltFileToPoint.getSpClassPoints(), true)));
            if (!getParam.getModifiedProductInfo().contains(modifiedPath)) {
                getParam.getModifiedProductInfo().add(modifiedPath);
            }
            StringBuilder info = new StringBuilder();
            for (String path : getParam.getModifiedProductInfo()) {
                info.append(path).append("\r\n");
            }
            writeText(new File(getFilesDir(), "modified_info"), info.toString());
        } catch (Exception e) {
            e.printStackTrace();
            getComm.showText(getString(R.string.tip_failed_operation));
            return;
        }
        backToCutScreen();
    }

    private static double mm(EditText editText) {
        try {
            return Double.parseDouble(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void writeText(File file, String text) throws Exception {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(text);
        }
    }

    /** data/<cat>/<brand>/<model> under the files directory, each name Base64 with "/" as "_", as the cut screens build it. */
    private String getLocalFilePath(String cat, String group, String model) {
        return getFilesDir() + "/data/" + Base64Utils.encodeToString2(cat).replace("/", "_") + "/"
                + Base64Utils.encodeToString2(group).replace("/", "_") + "/" + Base64Utils.encodeToString2(model).replace("/", "_");
    }

    private void backToCutScreen() {
        int position = getIntent().getIntExtra("IS_BACK_MAIN_POSITION", 0);
        if (position == 1) {
            startActivity(new Intent(this, BackFilmCuttingActivity.class));
        } else if (position == 2) {
            startActivity(new Intent(this, TearingFoilCuttingActivity.class));
        } else {
            startActivity(new Intent(this, OtherFilmCuttingActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        mHandler.release();
    }
}
