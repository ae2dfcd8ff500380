/*
 * Runs one pattern-cutting screen: it previews the chosen model's pattern, lets the user set blade
 * force, sheet size, centre start, pad-paste and a one-off rotation, and on cut sends GETVER; to
 * the machine. The machine's VER: reply makes requestPltData ask the server for the pattern. The
 * reply returns through MyHandler to handleGetPltDataBackData, which hands the decrypted text to
 * handlerNormalFilmData or handlerModifiedFilmData. Those write the transformed plot text to file1
 * and post message 10, after which sendFileToMachine streams it to the Bluetooth or Wi-Fi output
 * stream held in ParmUtil. Worker threads, the Bluetooth receiver, the device receiver thread and
 * the server utility all report through the one MyHandler, and isSetOk blocks force, test and cut
 * until message 9 clears a pending force lock.
 */
package com.ixderex.phonecut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.RequestOptions;
import com.ixderex.data.SpClassPoint;
import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.AES;
import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.Base64Utils;
import com.ixderex.util.ClickSleep;
import com.ixderex.util.CommonTool;
import com.ixderex.util.CrashHandler;
import com.ixderex.util.DateUtil;
import com.ixderex.util.EasyAES;
import com.ixderex.util.GlideApp;
import com.ixderex.util.MyDatabaseUtil;
import com.ixderex.util.PLTFileHandle;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.RectangleConfig;
import com.ixderex.util.RedPltFileToPoint;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.ServerReturnErrorUtil;
import com.ixderex.util.StatusBarUtil;
import com.ixderex.view.CustomModifiedDialog;
import com.ixderex.view.DrawModelPagePltView;
import com.ixderex.view.LoadingDialog;
import com.ixderex.view.MyDialog;
import com.ixderex.view.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.internal.CustomAdapt;

@SuppressLint("InlinedApi")
public class TearingFoilCuttingActivity extends AppCompatActivity implements CustomAdapt, OnClickListener {
    private final String TAG = "ModelImage";
    /**
     * Recreated on every onResume and null before the first one; worker threads read this field at
     * the moment they post, so their messages go to the newest handler.
     */
    private MyHandler mHandler;
    private Context mContext;
    private int failNum = 0;
    private LinearLayout LinearLayout_back;
    private TextView tv_name, tv_show_x, tv_show_y, tv_show_time;
    private EditText ed_force;
    private ImageView iv_modified;
    private CheckBox cb_cut_center, cb_auto_pad_past, cb_size1, cb_size2, cb_size3, cb_size4, cb_size5, cb_size6,
            cb_size7, cb_size8;
    private Button bt_cut, bt_peep_parm, bt_test, bt_force_add, bt_force_less;
    private ImageView ItemImage, ItemImage1, ItemImage2, ItemImage3, ItemImage4;
    private Thread saveDataLocalThread, sendFileThread;
    private List<String> ListTemp = new ArrayList<String>();// 最近切图排序
    /**
     * Private files directory, set in initParm; base for file1, the statistics, history, cut_time
     * and modified_info lists, and the data/ tree built by getLocalFilePath.
     */
    private String appPathstr, strDataLen, pltData, packagePath, brandName, brandEnName, catName, modelName,
            modelShowName;
    private Dialog proDialog;
    private DrawModelPagePltView plt_view;
    private boolean isClickBack = false;
    /**
     * False while a force change or test cut is settling, and only handler message 9 sets it back
     * to true; while it is false the force buttons, force dialog, test button and cut button send
     * nothing to the machine.
     */
    private boolean isSetOk = true;
    /**
     * True from the moment sendForceDelay starts its delay thread until message 9 arrives; it
     * keeps a second loading dialog and a second delay thread from starting while one is pending.
     */
    private boolean isRunning = false;
    private ParmUtil getParam = new ParmUtil();
    private CommonTool getComm;
    private ServerReturnErrorUtil showError;
    private Bitmap bitmap;
    private Thread setDelayTimeThread;
    /**
     * tempDialog is whichever input dialog was opened last; the dialog buttons dismiss through
     * this field, so it must be assigned before the dialog is shown.
     */
    private AlertDialog alertDialog, tempDialog;
    /**
     * One PLTFileHandle shared by all cuts; every processing path starts with ReadFiletoPoint,
     * which loads a new point set before any transform runs.
     */
    private PLTFileHandle getPlt = new PLTFileHandle();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    /**
     * Pattern size in plotter units, 40 per millimetre, parsed from ParmUtil.modelSizeX and
     * modelSizeY in selectCBox; 4400 units is 110 mm.
     */
    private int xSizeNum = 0;
    private int ySizeNum = 0;
    /**
     * Sheet preset: 1 to 6 are the fixed boxes, 7 and 8 the first two entries of
     * ParmUtil.customSizeMapList, and 0 means no preset matched. The centring steps of both data
     * handlers read it.
     */
    private int selectId = 0;
    /**
     * True when the pattern exceeds 4400 wide or 7600 long; the size labels are then swapped, and
     * the modified and plain cut paths apply a custom sheet with width and length exchanged.
     */
    private boolean isBigSize = false;
    /**
     * Remaining download count parsed from getParam.getUsable() on each cut press; a successful
     * server reply stores it back reduced by one when version-use state is on.
     */
    private int usableNum = 0;
    /**
     * Path of the locally edited pattern, the pattern path with md.th appended; set in showPng and
     * present in getModifiedProductInfo when an edit exists.
     */
    private String modifiedPath;
    /**
     * Angle entered in the peep dialog; the modified path and the plain (non pad-paste) path apply
     * it when above zero and reset it to 0.0. Cancel or unparsable input also leaves 0.0.
     */
    private Double rotateNum = 0.0;
    private boolean isCanSend = false;
    /**
     * Written in onStop, onResume and onDestroy; MyHandler is its only reader.
     */
    private boolean isInpage = true;
    /**
     * Set by showPng when modifiedPath is listed in getModifiedProductInfo; it makes the preview
     * and the cut use the edited local file instead of the server copy and routes the modify icon
     * through the confirm dialog.
     */
    private boolean isModified = false;
    /**
     * Blocks a second GETVER; for 5000 ms after each accepted cut press, so repeated taps do not
     * start several downloads.
     */
    private ClickSleep mClickSleep = new ClickSleep();
    /**
     * Extra centring shift for the pad-paste layout, computed by getActualOffsetNum; when no
     * outline matches, the values from the previous cut are kept.
     */
    private int need_offset_x = 0;
    private int need_offset_y = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: validateAppStatus may already redirect to the splash screen, initParm
        // creates getComm before setForceState sends commands, and setForceState fills catName,
        // brandName and modelName that showPng needs.
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the keyboard closed on entry; force and angle are typed only in the pop-up
        // dialogs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Keeps the screen on for as long as this window is shown, including during the file
        // transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered with AppManager so protectApp can close every screen; onDestroy removes it
        // again.
        AppManager.getAppManager().addActivity(this);
        validateAppStatus();
        setContentView(R.layout.activity_tearing_foil_cutting);
        initParm();
        initView();
        selectCBox();
        setForceState();
        registerBoradcastReceiver();
        // setForceState (missing model identity) or validateAppStatus may already have finished
        // this screen; the preview is then skipped.
        if (isFinishing()) {
            return;
        }
        showPng();
    }

    /**
     * Binds the views, sends their clicks to onClick, and shows the pad-paste and custom-size
     * controls only when their settings exist.
     */
    private void initView() {
        ed_force = findViewById(R.id.ed_force);
        cb_cut_center = findViewById(R.id.cb_cut_center);
        cb_auto_pad_past = findViewById(R.id.cb_auto_pad_past);
        cb_size1 = findViewById(R.id.cb_size1);
        cb_size2 = findViewById(R.id.cb_size2);
        cb_size3 = findViewById(R.id.cb_size3);
        cb_size4 = findViewById(R.id.cb_size4);
        cb_size5 = findViewById(R.id.cb_size5);
        cb_size6 = findViewById(R.id.cb_size6);
        cb_size7 = findViewById(R.id.cb_size7);
        cb_size8 = findViewById(R.id.cb_size8);
        tv_name = findViewById(R.id.tv_model);
        tv_show_y = findViewById(R.id.tv_show_y);
        tv_show_x = findViewById(R.id.tv_show_x);
        tv_show_time = findViewById(R.id.tv_show_time);
        LinearLayout_back = findViewById(R.id.layout_back);
        bt_cut = findViewById(R.id.bt_cut);
        bt_force_add = findViewById(R.id.bt_force_add);
        bt_force_less = findViewById(R.id.bt_force_less);
        bt_test = findViewById(R.id.bt_test);
        ItemImage = findViewById(R.id.ItemImage);
        ItemImage1 = findViewById(R.id.ItemImage1);
        ItemImage2 = findViewById(R.id.ItemImage2);
        ItemImage3 = findViewById(R.id.ItemImage3);
        ItemImage4 = findViewById(R.id.ItemImage4);
        bt_peep_parm = findViewById(R.id.bt_peep_parm);
        plt_view = findViewById(R.id.plt_view);
        iv_modified = findViewById(R.id.iv_modified);
        plt_view = findViewById(R.id.plt_view);
        iv_modified = findViewById(R.id.iv_modified);
        iv_modified.setOnClickListener(this);
        iv_modified.setOnClickListener(this);
        bt_peep_parm.setOnClickListener(this);
        ed_force.setOnClickListener(this);// 设置点击时隐藏原本软键盘等
        // TYPE_NULL stops the system keyboard on the force field; a tap opens showInputForceDialog
        // instead.
        ed_force.setInputType(InputType.TYPE_NULL);
        LinearLayout_back.setOnClickListener(this);
        bt_cut.setOnClickListener(this);
        cb_auto_pad_past.setOnClickListener(this);
        cb_cut_center.setOnClickListener(this);
        bt_force_add.setOnClickListener(this);
        bt_force_less.setOnClickListener(this);
        bt_test.setOnClickListener(this);

        // Size boxes 7 and 8 get their listener further down, and only when a custom size exists
        // for them.
        cb_size1.setOnClickListener(this);
        cb_size2.setOnClickListener(this);
        cb_size3.setOnClickListener(this);
        cb_size4.setOnClickListener(this);
        cb_size5.setOnClickListener(this);
        cb_size6.setOnClickListener(this);

        // The pad-paste box appears only when getAutoState is on; the four ItemImage marks follow
        // the stored pad-paste state so the screen matches the branch handlerNormalFilmData will
        // take.
        if (getParam.getAutoState()) {
            cb_auto_pad_past.setEnabled(true);
            cb_auto_pad_past.setVisibility(View.VISIBLE);
            if (getParam.getAutoCutCircleState()) {
                cb_auto_pad_past.setChecked(true);
                ItemImage1.setVisibility(View.VISIBLE);
                ItemImage2.setVisibility(View.VISIBLE);
                ItemImage3.setVisibility(View.VISIBLE);
                ItemImage4.setVisibility(View.VISIBLE);
            } else {
                cb_auto_pad_past.setChecked(false);
                ItemImage1.setVisibility(View.GONE);
                ItemImage2.setVisibility(View.GONE);
                ItemImage3.setVisibility(View.GONE);
                ItemImage4.setVisibility(View.GONE);
            }
        } else {
            cb_auto_pad_past.setEnabled(false);
            cb_auto_pad_past.setVisibility(View.GONE);
            ItemImage1.setVisibility(View.GONE);
            ItemImage2.setVisibility(View.GONE);
            ItemImage3.setVisibility(View.GONE);
            ItemImage4.setVisibility(View.GONE);
        }

        // One custom size shows box 7 only; two or more show boxes 7 and 8 from the first two
        // entries, and later entries are ignored. A label reads like W:70 L:150 mm, built from the
        // wSize and lSize strings.
        if (ParmUtil.customSizeMapList != null && ParmUtil.customSizeMapList.size() > 0) {
            if (ParmUtil.customSizeMapList.size() == 1) {//只有一个选项
                cb_size7.setOnClickListener(this);
                cb_size7.setVisibility(View.VISIBLE);
                cb_size7.setEnabled(true);
                cb_size7.setTextColor(Color.parseColor("#4097dc"));
                cb_size7.setText("W:" + ParmUtil.customSizeMapList.get(0).get("wSize") + " L:" + ParmUtil.customSizeMapList.get(0).get("lSize") + " mm");
            } else {//有两个选项
                cb_size7.setOnClickListener(this);
                cb_size8.setOnClickListener(this);
                cb_size7.setEnabled(true);
                cb_size8.setEnabled(true);
                cb_size7.setVisibility(View.VISIBLE);
                cb_size8.setVisibility(View.VISIBLE);
                cb_size7.setTextColor(Color.parseColor("#4097dc"));
                cb_size8.setTextColor(Color.parseColor("#4097dc"));
                cb_size7.setText("W:" + ParmUtil.customSizeMapList.get(0).get("wSize") + " L:" + ParmUtil.customSizeMapList.get(0).get("lSize") + " mm");
                cb_size8.setText("W:" + ParmUtil.customSizeMapList.get(1).get("wSize") + " L:" + ParmUtil.customSizeMapList.get(1).get("lSize") + " mm");
            }
        } else {
            cb_size7.setEnabled(false);
            cb_size8.setEnabled(false);
            cb_size7.setVisibility(View.GONE);
            cb_size8.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the files path, crash handling, status bar and the helpers bound to this activity;
     * mContext is the application context, used for preferences and Glide.
     */
    private void initParm() {
        appPathstr = getFilesDir().toString();
        CrashHandler.getInstance().init(getApplicationContext(), this);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        showError = new ServerReturnErrorUtil(TearingFoilCuttingActivity.this);
        getComm = new CommonTool(TearingFoilCuttingActivity.this);
        getParam = new ParmUtil();
        mContext = this.getApplicationContext();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until onResume the handler ignores link and machine news.
        isInpage = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh handler per resume; it is given to ReceiverDevicesThread only while a Bluetooth
        // or Wi-Fi link is up, so machine replies reach this screen as message 6.
        mHandler = new MyHandler(this);
        isInpage = true;
        if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
            ReceiverDevicesThread.getInstance().setHandler(mHandler);
        }
    }

    /**
     * Shows the pattern size in mm and picks the default sheet preset. A pattern over 4400 wide or
     * 7600 long is big and its labels are swapped. Example: 4000 × 7000 shows 100 mm by 175 mm, is
     * not big and gets preset 2; 10000 × 7400 is big and gets preset 4.
     */
    private void selectCBox() {
        try {
            xSizeNum = Integer.parseInt(ParmUtil.modelSizeX);
            ySizeNum = Integer.parseInt(ParmUtil.modelSizeY);
            String yStr;
            String xStr;
            // NumberFormat follows the device locale, so separators in the label vary with it; at
            // most two decimals are shown, e.g. 4410 units gives 110.25.
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(2);
            yStr = formatter.format((float) ySizeNum / 40);
            formatter.setMaximumFractionDigits(2);
            xStr = formatter.format((float) xSizeNum / 40);
            if (xSizeNum < 4401) {
                if (ySizeNum < 7601) {
                    isBigSize = false;
                    tv_show_x.setText(xStr + " mm");
                    tv_show_y.setText(yStr + " mm");
                } else {
                    isBigSize = true;
                    tv_show_x.setText(yStr + " mm");
                    tv_show_y.setText(xStr + " mm");
                }
            } else {
                isBigSize = true;
                tv_show_x.setText(yStr + " mm");
                tv_show_y.setText(xStr + " mm");
            }
        } catch (Exception e) {
            String yStr;
            String xStr;
            yStr = String.valueOf((float) ySizeNum / 40);
            xStr = String.valueOf((float) xSizeNum / 40);
            tv_show_x.setText("0 mm");
            tv_show_y.setText("0 mm");

            if (xSizeNum < 4401) {
                if (ySizeNum < 7601) {
                    isBigSize = false;
                    tv_show_x.setText(xStr + " mm");
                    tv_show_y.setText(yStr + " mm");
                } else {
                    isBigSize = true;
                    tv_show_x.setText(yStr + " mm");
                    tv_show_y.setText(xStr + " mm");
                }
            } else {
                isBigSize = true;
                tv_show_x.setText(yStr + " mm");
                tv_show_y.setText(xStr + " mm");
            }
        }

        // Big: under 9201 × 7321 is 3, up to 11200 × 7520 is 4, up to 12600 × 9320 is 5, up to
        // 16000 × 11120 is 6, anything else leaves 0 and no box checked. Small: under 3840 × 7040
        // is 1, all others are 2.
        selectId = 0; //初始化尺寸类别
        if (isBigSize) { //大尺寸
            // 40代表1mm
            if ((xSizeNum < 9201) && (ySizeNum < 7321)) {
                selectId = 3;
            } else if ((9200 < xSizeNum) && (xSizeNum < 11201) && (ySizeNum < 7521)) {
                selectId = 4;
            } else if ((11200 < xSizeNum) && (xSizeNum < 12601) && (ySizeNum < 9321)) {
                selectId = 5;
            } else if ((12600 < xSizeNum) && (xSizeNum < 16001) && (ySizeNum < 11121)) {
                selectId = 6;
            }

        } else {
            if ((3840 > xSizeNum && 7040 > ySizeNum))
            {
                selectId = 1;
            } else if ((3840 < xSizeNum) && (xSizeNum < 4241)) {
                selectId = 2;
            }else {
                selectId = 2;
            }

        }
        initCbSize(selectId);

        // The centre box is reset from the stored centre-start state each time the sizes are
        // recomputed.
        if (getParam.getCentertShowState()) {
            cb_cut_center.setChecked(true);
        } else {
            cb_cut_center.setChecked(false);
        }
    }

    /**
     * Makes the eight size boxes act as one radio group: all are cleared, then only the box for id
     * is checked; 0 or any other value leaves none checked. Because onClick calls this, tapping an
     * already checked box checks it again.
     */
    private void initCbSize(int id) {
        cb_size1.setChecked(false);
        cb_size2.setChecked(false);
        cb_size3.setChecked(false);
        cb_size4.setChecked(false);
        cb_size5.setChecked(false);
        cb_size6.setChecked(false);
        cb_size7.setChecked(false);
        cb_size8.setChecked(false);
        if (id == 1) {
            cb_size1.setChecked(true);
        }
        if (id == 2) {
            cb_size2.setChecked(true);
        }
        if (id == 3) {
            cb_size3.setChecked(true);
        }
        if (id == 4) {
            cb_size4.setChecked(true);
        }
        if (id == 5) {
            cb_size5.setChecked(true);
        }
        if (id == 6) {
            cb_size6.setChecked(true);
        }
        if (id == 7) {
            cb_size7.setChecked(true);
        }
        if (id == 8) {
            cb_size8.setChecked(true);
        }
    }

    /**
     * Looks up a brand's English name in AllfilmData.db, in the table named after catName with
     * spaces removed and hyphens turned into underscores, so Tab - Pro becomes Tab_Pro. It returns
     * brandEnName from the first row whose brandChName equals the argument, and null when the
     * table is absent, no row matches or the query throws; when the table exists, cursor, database
     * and helper are closed in finally.
     */
    private String getEnBrandName(boolean flag, String brandChineseName) {
        Cursor c = null;
        MyDatabaseUtil myDatabaseUtil = new MyDatabaseUtil(TearingFoilCuttingActivity.this, "AllfilmData.db", null, 1);
        SQLiteDatabase db = openOrCreateDatabase("AllfilmData.db", Context.MODE_PRIVATE, null);
        String tableName = catName.replace(" ", "").replace("-", "_");
        if (myDatabaseUtil.tabIsExist(db, tableName)) {
            try {
                c = db.query(tableName, null, null, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        if (c.getString(c.getColumnIndex("brandChName")).equals(brandChineseName)) {
                            if (brandChineseName.equals(c.getColumnIndex("brandEnName"))) {
                                return null;
                            } else {
                                return c.getString(c.getColumnIndex("brandEnName"));
                            }
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {

            } finally {
                if ((c != null) && (!c.isClosed())) {
                    c.close();
                }
                db.close();
                myDatabaseUtil.close();
            }
        }
        return null;
    }

    /**
     * Copies the model identity from ParmUtil and, with a link up, shows and syncs the force of
     * the current type model: 1 and 4 share force A, 2 uses B, 3 uses C, anything else falls back
     * to A and resets the type model to 1. THCF<force>; is sent only when the type model differs
     * from the recorded one or none is recorded; otherwise GETVF; asks the machine. Without a link
     * the field shows 0.
     */
    private void setForceState() {
        try {
            // modelTime is passed to DateUtil as a long; a missing or non-numeric value leaves the
            // time label unchanged.
            long longTime = Long.parseLong(ParmUtil.modelTime);
            tv_show_time.setText(getString(R.string.update_time) + DateUtil.getDateToString(longTime, "yyyy-MM-dd" +
                    " HH:mm:ss"));

        } catch (Exception e) {

        }
        if (ParmUtil.modelShowName != null) {
            tv_name.setText(ParmUtil.modelShowName);
        }
        modelShowName = ParmUtil.modelShowName;

        catName = ParmUtil.catName;
        brandName = ParmUtil.brandName;
        brandEnName = ParmUtil.brandEnName;
        modelName = ParmUtil.modelName;
        // Without category, brand and model neither the server request nor the local paths can be
        // built, so the screen returns to the splash screen before touching the machine.
        if (catName == null || brandName == null || modelName == null) {
            Intent intent = new Intent(TearingFoilCuttingActivity.this, SplashActivity.class);// 返回首页
            startActivity(intent);
            TearingFoilCuttingActivity.this.finish();
            return;
        }

        if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    getComm.sendCmd("THCF" + getParam.getForceA() + ";");
                }
            } else if (getParam.getTypeModel() == 2) {
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    getComm.sendCmd("THCF" + getParam.getForceB() + ";");
                }
            } else if (getParam.getTypeModel() == 3) {
                ed_force.setText(getParam.getForceC());
                ed_force.setSelection(ed_force.length());
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    getComm.sendCmd("THCF" + getParam.getForceC() + ";");
                }
            } else {
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                // Reset before the comparison, so an unknown type model is compared and recorded
                // as 1.
                getParam.setTypeModel(1);
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    getComm.sendCmd("THCF" + getParam.getForceA() + ";");
                }
            }


            // Recording the type model means the next entry with the same type reads the force
            // back instead of sending it again; a send is followed by the 1800 ms force lock.
            if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                getParam.setTypePreModel(getParam.getTypeModel());
                sendForceDelay(false);
            } else {
                // 获取当前机器参数
                // Otherwise the force is read back from the machine. The V/F reply overwrites the
                // stored value.
                getComm.sendCmd("GETVF;");
            }
        } else {
            ed_force.setText("0");
            ed_force.setSelection(ed_force.length());
        }
    }

    /**
     * Asks for a rotation angle, digits with a decimal point, and stores it in rotateNum for the
     * next cut; the cutting handlers apply it once and repaint bt_peep_parm. The dialog reuses the
     * force layout with another title.
     */
    private void showInputPeepParmDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // 通过布局填充器获取xml文件中相关的控件等信息
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.input_force_dialog, null);
        // 把这个获取的视图赋予到弹窗当中去
        alert.setView(textEntryView);

        TextView tv_title = (TextView) textEntryView.findViewById(R.id.tv_title);
        final EditText ed_in_force = (EditText) textEntryView.findViewById(R.id.ed_in_force);
        final Button bt_cancel = (Button) textEntryView.findViewById(R.id.bt_cancel);
        final Button bt_ok = (Button) textEntryView.findViewById(R.id.bt_ok);
        tv_title.setText(getString(R.string.peep_parm_tip));

        ed_in_force.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        bt_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                rotateNum = 0.0;
            }
        });

        bt_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                // 隐藏输入法键盘
                hideInput();
                String strTemp = ed_in_force.getText().toString().trim();
                try {
                    rotateNum = Double.parseDouble(strTemp);
                } catch (Exception e) {
                    rotateNum = 0.0;
                }
            }
        });

        tempDialog = alert.create();
        // setView with zero spacing makes the inflated layout fill the dialog without the default
        // insets.
        tempDialog.setView(textEntryView, 0, 0, 0, 0);

        ed_in_force.setFocusable(true);
        ed_in_force.setFocusableInTouchMode(true);
        ed_in_force.requestFocus();

        // The keyboard is requested 200 ms later, once the dialog is up and the field has focus;
        // the timer cancels itself after that single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) ed_in_force.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(ed_in_force, 0);
                timer.cancel();
            }
        }, 200);
        tempDialog.show();
    }

    /**
     * Same dialog layout, limited to whole numbers. OK copies a non-empty value to ed_force and
     * passes it to sendEditTextForce, which checks the link and the force lock itself; an empty
     * entry changes nothing.
     */
    private void showInputForceDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // 通过布局填充器获取xml文件中相关的控件等信息
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.input_force_dialog, null);
        // 把这个获取的视图赋予到弹窗当中去
        alert.setView(textEntryView);

        TextView tv_title = (TextView) textEntryView.findViewById(R.id.tv_title);
        final EditText ed_in_force = (EditText) textEntryView.findViewById(R.id.ed_in_force);
        final Button bt_cancel = (Button) textEntryView.findViewById(R.id.bt_cancel);
        final Button bt_ok = (Button) textEntryView.findViewById(R.id.bt_ok);
        tv_title.setText(getString(R.string.force));

        ed_in_force.setInputType(InputType.TYPE_CLASS_NUMBER);

        bt_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
            }
        });

        bt_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                // 隐藏输入法键盘
                hideInput();
                String strTemp = ed_in_force.getText().toString().trim();
                if (strTemp != null && strTemp.length() > 0) {
                    ed_force.setText(strTemp);
                    sendEditTextForce(strTemp);
                }
            }
        });

        tempDialog = alert.create();
        tempDialog.setView(textEntryView, 0, 0, 0, 0);

        ed_in_force.setFocusable(true);
        ed_in_force.setFocusableInTouchMode(true);
        ed_in_force.requestFocus();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) ed_in_force.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(ed_in_force, 0);
                timer.cancel();
            }
        }, 200);
        tempDialog.show();
    }

    /**
     * Hides the keyboard via the decor view's window token; before the window has a decor view,
     * peekDecorView gives null and nothing happens.
     */
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * With a link up, clears isSetOk; if no delay is pending, shows a non-cancelable loading
     * dialog and starts a thread that sleeps 3000 ms after a test cut or 1800 ms after a force
     * change, then posts message 9, which dismisses the dialog and restores isSetOk and isRunning.
     * If a delay is already pending, the call only clears isSetOk and the pending message 9
     * restores it.
     */
    private void sendForceDelay(final boolean isTest) {
        if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
            isSetOk = false;
            if (!isRunning) {
                proDialog = LoadingDialog.getLoadingDialog(TearingFoilCuttingActivity.this, "......", false);
                proDialog.show();
                isRunning = true;
                setDelayTimeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int delayTime;
                        try {
                            if (isTest) {
                                delayTime = 3000;
                            } else {
                                delayTime = 1800;
                            }
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // An interrupt ends the sleep early but still reaches this post, so the
                        // lock is always released by a message 9.
                        Message m = mHandler.obtainMessage();
                        m.what = 9;
                        mHandler.sendMessage(m);
                    }
                });
                setDelayTimeThread.start();
            }
        }
    }

    /**
     * Positive opens PltEditActivity with IS_BACK_MAIN_POSITION 2 and finishes this screen;
     * negative discards the edited copy and redraws the original pattern.
     */
    private void showModifiedDialog() {
        CustomModifiedDialog dialog = new CustomModifiedDialog(this);
        dialog.setOnClickBottomListener(new CustomModifiedDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                // Zero transitions on both sides of startActivity suppress the animation when
                // switching to the editor.
                overridePendingTransition(0, 0);
                Intent intent = new Intent(TearingFoilCuttingActivity.this, PltEditActivity.class);
                intent.putExtra("IS_BACK_MAIN_POSITION", 2);
                startActivity(intent);
                overridePendingTransition(0, 0);
                TearingFoilCuttingActivity.this.finish();
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                isModified = false;
                ItemImage.setVisibility(View.VISIBLE);
                plt_view.setVisibility(View.GONE);
                // 删除关于修改的本地文件
                deleteFileInfoLocal(modifiedPath);
                // 初始化后需再次设定值
                selectCBox();
                showPng();
            }
        }).show();
    }

    /**
     * 用来删除本地存储的关于修改的文件
     */
    private void deleteFileInfoLocal(String fileName) {
        // Removes the edited file, drops the first matching entry from getModifiedProductInfo,
        // then rewrites modified_info with one path per line (UTF-8, CRLF) or deletes it when the
        // list is empty, so the stored list matches memory for the next lookup in showPng.
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0 && fileName != null) {
            for (int k = 0; k < getParam.getModifiedProductInfo().size(); k++) {
                if (fileName.equals(getParam.getModifiedProductInfo().get(k))) {
                    getParam.getModifiedProductInfo().remove(k);
                    break;
                }
            }
        }
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0) {
            try {
                File writeFile = new File(appPathstr, "modified_info");
                FileOutputStream fOutStream = new FileOutputStream(writeFile);
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(fOutStream, "UTF-8");
                for (int i = 0; i < getParam.getModifiedProductInfo().size(); i++) {
                    outStreamWriter.write(getParam.getModifiedProductInfo().get(i));
                    outStreamWriter.write("\r\n");
                }
                outStreamWriter.flush();
                outStreamWriter.close();
                fOutStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "modified_info");
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Single dispatcher for every control wired in initView.
        switch (v.getId()) {
            case R.id.bt_cut://切割
                handleClickCutModel();
                break;
            case R.id.bt_test:
                // Test cut: sends THCT; and then holds the force lock for 3000 ms instead of 1800;
                // ignored offline or while a lock is active.
                if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
                    if (isSetOk) {
                        getComm.sendCmd("THCT;");
                        isSetOk = false;
                        sendForceDelay(true);
                    }
                }
                break;
            case R.id.bt_force_less:
                if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
                    changeForce(false);
                }
                break;
            case R.id.bt_force_add:
                if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
                    changeForce(true);
                }
                break;
            case R.id.cb_auto_pad_past:
                // Toggles from the stored state, not from the box's own new state, and setChecked
                // forces the box to match; open_auto is saved as 0 or 1 and the four pad marks
                // follow.
                if (getParam.getAutoCutCircleState()) {//原本被选中则中变为非选中
                    getParam.setSharedPreferences(mContext, "open_auto", "0");
                    cb_auto_pad_past.setChecked(false);
                    getParam.setAutoCutCircleState(false);
                    ItemImage1.setVisibility(View.GONE);
                    ItemImage2.setVisibility(View.GONE);
                    ItemImage3.setVisibility(View.GONE);
                    ItemImage4.setVisibility(View.GONE);
                } else {
                    getParam.setSharedPreferences(mContext, "open_auto", "1");
                    cb_auto_pad_past.setChecked(true);
                    getParam.setAutoCutCircleState(true);
                    ItemImage1.setVisibility(View.VISIBLE);
                    ItemImage2.setVisibility(View.VISIBLE);
                    ItemImage3.setVisibility(View.VISIBLE);
                    ItemImage4.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ed_force: // 手工力度
                showInputForceDialog(v);
                break;
            case R.id.bt_peep_parm:
                showInputPeepParmDialog(v);
                break;
            case R.id.cb_cut_center://中央为起点切割
                // center_cut is saved as 1 when switching off and 0 when switching on; the cut
                // handlers read the in-memory state from setCentertShowState.
                if (getParam.getCentertShowState()) {//原本被选中则中变为非选中
                    getParam.setSharedPreferences(mContext, "center_cut", "1");
                    cb_cut_center.setChecked(false);
                    getParam.setCentertShowState(false);
                } else {
                    cb_cut_center.setChecked(true);
                    getParam.setSharedPreferences(mContext, "center_cut", "0");
                    getParam.setCentertShowState(true);
                }
                break;
            // Manual size choice; selectId feeds the OffsetCenter and CustomOffsetCenter steps,
            // and initCbSize keeps exactly one box checked.
            case R.id.cb_size1:
                selectId = 1;
                initCbSize(1);
                break;
            case R.id.cb_size2:
                selectId = 2;
                initCbSize(2);
                break;
            case R.id.cb_size3:
                selectId = 3;
                initCbSize(3);
                break;
            case R.id.cb_size4:
                selectId = 4;
                initCbSize(4);
                break;
            case R.id.cb_size5:
                selectId = 5;
                initCbSize(5);
                break;
            case R.id.cb_size6:
                selectId = 6;
                initCbSize(6);
                break;
            case R.id.cb_size7:
                selectId = 7;
                initCbSize(7);
                break;
            case R.id.cb_size8:
                selectId = 8;
                initCbSize(8);
                break;
            case R.id.layout_back:// 左上角的返回
                finish();
                break;
            // With an edited copy the user first chooses between editing again and discarding it;
            // otherwise the editor opens directly. Each path to the editor finishes this screen.
            case R.id.iv_modified:
                if (isModified) {
                    showModifiedDialog();
                } else {
                    overridePendingTransition(0, 0);
                    Intent intent = new Intent(this, PltEditActivity.class);
                    intent.putExtra("IS_BACK_MAIN_POSITION", 2);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps the current type model's force by 10, raising only below 1000 and lowering only above
     * 10: 1000 stays 1000, 20 becomes 10, 10 stays 10. The value is shown, sent as THCF<force>;
     * and saved under a_force, b_force or c_force. sendForceDelay always follows, so a press
     * during a lock only keeps the lock.
     */
    private void changeForce(boolean flagAdd) {
        if (isSetOk) {
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                int pre = Integer.parseInt(getParam.getForceA());
                if (flagAdd) {
                    if (pre < 1000) {
                        pre = pre + 10;
                    }
                } else {
                    if (pre > 10) {
                        pre = pre - 10;
                    }
                }
                getParam.setForceA(String.valueOf(pre));
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                getComm.sendCmd("THCF" + getParam.getForceA() + ";");
                getParam.setSharedPreferences(mContext, "a_force", getParam.getForceA());
            } else if (getParam.getTypeModel() == 2) {
                int pre = Integer.parseInt(getParam.getForceB());
                if (flagAdd) {
                    if (pre < 1000) {
                        pre = pre + 10;
                    }
                } else {
                    if (pre > 10) {
                        pre = pre - 10;
                    }
                }
                getParam.setForceB(String.valueOf(pre));
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                getComm.sendCmd("THCF" + getParam.getForceB() + ";");
                getParam.setSharedPreferences(mContext, "b_force", getParam.getForceB());
            } else if (getParam.getTypeModel() == 3) {
                int pre = Integer.parseInt(getParam.getForceC());
                if (flagAdd) {
                    if (pre < 1000) {
                        pre = pre + 10;
                    }
                } else {
                    if (pre > 10) {
                        pre = pre - 10;
                    }
                }
                getParam.setForceC(String.valueOf(pre));
                ed_force.setText(getParam.getForceC());
                ed_force.setSelection(ed_force.length());
                getComm.sendCmd("THCF" + getParam.getForceC() + ";");
                getParam.setSharedPreferences(mContext, "c_force", getParam.getForceC());
            }
        }
        sendForceDelay(false);
    }

    /**
     * A cut needs no pending force lock, a Bluetooth or Wi-Fi link and a matched user. Offline,
     * the message and the connect dialog follow getBleState, Bluetooth or Wi-Fi.
     */
    private void handleClickCutModel() {
        if (isSetOk) {
            if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
                if (ParmUtil.isNowMatchUser) {//能连接到机器并且匹配了用户才能操作后续的切图
                    try {
                        // Warns when 1 to 10 downloads remain; a non-numeric count is ignored and
                        // the cut still proceeds.
                        usableNum = Integer.parseInt(getParam.getUsable());
                        if (getParam.getUseVersionState()) {
                            if (usableNum < 11 && usableNum > 0) {
                                getComm.showText(getString(R.string.show_state78) + String.valueOf(usableNum) + getString(R.string.show_state46));
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (!mClickSleep.isRuning()) {//防止频繁点击
                        // Only asks for the machine version here; the VER: reply handled in
                        // handleMachineData starts the server download.
                        getComm.sendCmd("GETVER;");
                        mClickSleep.runWithTime(5000);
                    } else {
                        getComm.showText(getString(R.string.show_state80));
                    }
                } else {
                    getComm.showText(getString(R.string.tip_no_match_machine));
                }
            } else {
                if (getParam.getBleState()) {
                    getComm.showText(getString(R.string.tip_ble_disconnect));
                } else {
                    getComm.showText(getString(R.string.tip_wifi_disconnect));
                }
                getComm.showConnDeviceDialog(getParam.getBleState());
            }
        } else {
            Log.e("Force set", "setting...");
        }
    }

    /**
     * Shows a cancelable progress dialog and streams the file on a worker thread in 128-byte
     * chunks, each written and flushed, with a 50 ms pause after each. Example: a 10,000-byte file
     * takes 79 chunks, so the pauses alone add about 4 s. The dialog closes after the last chunk;
     * on an exception only the stack trace is printed.
     */
    public void sendFileToMachine(final String path, Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.send_file_dialog, null);
        final RoundProgressBar mRoundProgressBar = (RoundProgressBar) layout.findViewById(R.id.roundProgressBar2);
        final MyDialog mMyDialog = new MyDialog(activity, 0, 0, layout, R.style.MyDialogOne);
        mMyDialog.setCancelable(true);
        mMyDialog.show();
        sendFileThread = new Thread(new Runnable() {
            @SuppressWarnings("resource")
            @Override
            public void run() {
                boolean mConnect = ParmUtil.isConnectWifi || ParmUtil.isConnectBle;
                if (mConnect) {
                    InputStream mInputStream = null;
                    OutputStream mOutputStream;
                    try {
                        mInputStream = new FileInputStream(path);
                        // available() gives the file's byte count before reading, used as the
                        // progress maximum.
                        int availableLen = mInputStream.available();
                        int aveMaxLen = 128;
                        byte[] buffer = new byte[aveMaxLen];
                        mRoundProgressBar.setMax(availableLen);
                        int len = 0;
                        int sumLen = 0;
                        while ((len = mInputStream.read(buffer)) > 0) {
                            sumLen = sumLen + len;
                            // getBleState picks the stream for every chunk; when that stream is
                            // null the chunk is skipped but the progress still advances.
                            if (getParam.getBleState()) {
                                mOutputStream = ParmUtil.bleOs;
                                if (mOutputStream != null) {
                                    mOutputStream.write(buffer, 0, len);
                                    mOutputStream.flush();
                                }
                            } else {
                                mOutputStream = ParmUtil.wifiOs;
                                if (mOutputStream != null) {
                                    mOutputStream.write(buffer, 0, len);
                                    mOutputStream.flush();
                                }
                            }
                            mRoundProgressBar.setProgress(sumLen);
                            Thread.sleep(50);
                        }
                        mInputStream.close();
                        mMyDialog.cancel();
                        // The thread drops its own reference, so onDestroy does not interrupt a
                        // finished transfer.
                        if (sendFileThread != null) {
                            sendFileThread.interrupt();
                            sendFileThread = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        sendFileThread.start();
    }

    /**
     * Interprets one reply from the machine. The checks are separate ifs, so one reply can match
     * several: BREAK; posts message 3, VER: starts the server download, and the V/F, FAIL and OK
     * forms update force or show a result.
     */
    private void handleMachineData(String sData) {
        if (sData.equals("BREAK;")) {
            Message m = new Message();
            m.what = 3;
            mHandler.sendMessage(m);
        }
        if (sData.indexOf("VER:") != -1) {
            getParam.setIsCutSuccess(false);
            requestPltData();
        }
        // Example: V300;F120; gives speed 300, from after V to the first semicolon, and force 120,
        // from after F to the last character. The force is stored and saved for type models 1 to
        // 4; other type models only update ParmUtil.
        if ((sData.indexOf("V") != -1) && (sData.indexOf("F") != -1) && (sData.indexOf(";") != -1)) {
            String strSpeed = sData.substring(sData.indexOf("V") + 1, sData.indexOf(";"));
            String strForce = sData.substring(sData.indexOf("F") + 1, sData.length() - 1);
            ParmUtil.nowForce = strForce;
            ParmUtil.nowSpeed = strSpeed;
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                getParam.setForceA(strForce);
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext, "a_force", getParam.getForceA());
            } else if (getParam.getTypeModel() == 2) {
                getParam.setForceB((strForce));
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext, "b_force", getParam.getForceB());
            } else if (getParam.getTypeModel() == 3) {
                getParam.setForceC(String.valueOf(strForce));
                ed_force.setText(strForce);
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext, "c_force", getParam.getForceC());
            }
        }
        // Any reply containing FAIL reports a failed cut and sets the flag, so a later OK shows
        // cut_complete rather than show_state52.
        if (sData.equals("FAIL;") || sData.indexOf("FAIL") != -1) {
            getParam.setIsCutSuccess(true);
            getComm.showText(getString(R.string.show_state50));//切割失败
        }
        // The first OK after a VER: shows show_state52 and sets the flag; further OKs show
        // cut_complete.
        if (sData.equals("OK;") || sData.indexOf("OK") != -1) {
            if (!getParam.getIsCutSuccess()) {
                getParam.setIsCutSuccess(true);
                getComm.showText(getString(R.string.show_state52));
            } else {
                getComm.showText(getString(R.string.cut_complete));
            }
        }
    }

    /**
     * Asks the server for the pattern. The loading dialog stays until a 1009, 1020, 1022 or 1023
     * message closes it.
     */
    private void requestPltData() {
        proDialog = LoadingDialog.getLoadingDialog(TearingFoilCuttingActivity.this,
                getString(R.string.show_state35) + "...", false);
        proDialog.show();
        // Request type 1 when version-use state is on and 2 otherwise; the reply comes back to
        // mHandler as message 1009 or one of the error codes.
        if (getParam.getUseVersionState()) {
            getNewOrder.getPltData(mHandler, getParam.getUser(), getParam.getToken(), "1",
                    catName, brandName, modelName);
        } else {
            getNewOrder.getPltData(mHandler, getParam.getUser(), getParam.getToken(), "2",
                    catName, brandName, modelName);
        }
    }

    @SuppressLint({"CheckResult", "SetTextI18n"})
    private void showPng() {
        // A modelUrl without brand= is a local file path, so its edited copy sits beside it;
        // otherwise it is a server URL and the copy lives under getLocalFilePath.
        if (!ParmUtil.modelUrl.contains("brand=")) {
            modifiedPath = ParmUtil.modelUrl + "md.th";
        } else {
            modifiedPath = getLocalFilePath(catName, brandName, modelName) + "md.th";
        }
        // isModified is only set here, never cleared; the discard path in showModifiedDialog
        // clears it before calling again.
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0) {
            for (int j = 0; j < getParam.getModifiedProductInfo().size(); j++) {
                if (modifiedPath.equals(getParam.getModifiedProductInfo().get(j))) {
                    isModified = true;
                    break;
                }
            }
        }
        // A local pattern is always drawn from file, edited or not; a server pattern is drawn from
        // file only when edited, otherwise its image is loaded.
        if (!ParmUtil.modelUrl.contains("brand=")) {
            showLocatPathDataToView(isModified);
        } else if (isModified) { // 被修改过则读取本地
            showLocatPathDataToView(true);
        } else {
            plt_view.setVisibility(View.GONE);
            ItemImage.setVisibility(View.VISIBLE);
            // Glide loads the server image, with no_preview2 shown until it arrives and no fade.
            GlideApp.with(mContext).load(ParmUtil.modelUrl).apply(new RequestOptions().placeholder(R.mipmap.no_preview2).dontAnimate()).into(ItemImage);
        }
    }

    /**
     * Reads the encrypted text file, decrypts it with AES, parses it into outlines, moves them to
     * the origin and mirrors them, then rotates a pattern over 4400 × 7600 units before handing
     * the points to plt_view. The size labels show the size before rotation, swapped when rotated.
     */
    private void showLocatPathDataToView(boolean isModified) {
        plt_view.setVisibility(View.VISIBLE);
        ItemImage.setVisibility(View.GONE);
        try {
            List<SpClassPoint> spListAllData = new ArrayList<>();
            RedPltFileToPoint pTemp = new RedPltFileToPoint();
            String temp;
            if (isModified) {
                temp = getParam.readToText(modifiedPath);
                pTemp.getCuttingString(AES.decrypt(temp));
            } else {
                temp = getParam.readToText(ParmUtil.modelUrl);
                pTemp.getCuttingString(AES.decrypt(temp));
            }
            spListAllData = pTemp.getSpClassPoints();
            if (spListAllData != null && spListAllData.size() > 0) {
                pTemp.setPointMinMax();
                pTemp.OffsetOrigin(pTemp.getPointMinX(), pTemp.getPointMinY());
                pTemp.DataMirror(0, 1);
                boolean flagRotato;
                // Example: 5000 × 3000 exceeds 4400 in width, so the labels read 75 mm and 125 mm,
                // and the points are rotated and mirrored again before drawing.
                if ((pTemp.getMaxXLenght() < 4401) && (pTemp.getMaxYLenght() < 7601)) {
                    flagRotato = false;
                } else {
                    flagRotato = true;
                }
                String yStr;
                String xStr;
                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumFractionDigits(2);
                yStr = formatter.format((float) pTemp.getMaxYLenght() / 40);
                formatter.setMaximumFractionDigits(2);
                xStr = formatter.format((float) pTemp.getMaxXLenght() / 40);
                if (flagRotato) {//如果需要旋转
                    tv_show_x.setText(yStr + " mm");
                    tv_show_y.setText(xStr + " mm");
                    pTemp.Rotate();
                    pTemp.setPointMinMax();
                    pTemp.DataMirror(0, 1);
                } else {
                    tv_show_x.setText(xStr + " mm");
                    tv_show_y.setText(yStr + " mm");
                }
                plt_view.init(mContext, spListAllData, pTemp.getMaxXLenght(), pTemp.getMaxYLenght(), false);
            }
        } catch (Exception e) {
            // Any read, decrypt or parse error is only printed; the image view is already hidden,
            // so the preview stays blank.
            e.printStackTrace();
        }
    }

    /**
     * Builds files/data/<cat>/<brand>/<model> from Base64 forms of the names, with slash replaced
     * by underscore so each name stays one path segment. No trailing separator is added, so
     * showPng's md.th joins the last segment, as in data/c/b/mmd.th.
     */
    private String getLocalFilePath(String pCat, String pBrand, String pModel) {
        String filePath = appPathstr + "/data/";
        String cat = Base64Utils.encodeToString2(pCat);
        String brand = Base64Utils.encodeToString2(pBrand);
        String model = Base64Utils.encodeToString2(pModel);
        if (cat.contains("/")) { //如果cat包含有/符号，需要转换，底下若出现的有/转换处的处理类似
            cat = cat.replace("/", "_");
        }
        if (brand.contains("/")) {
            brand = brand.replace("/", "_");
        }
        if (model.contains("/")) {
            model = model.replace("/", "_");
        }
        filePath += cat + "/" + brand + "/" + model;
        return filePath;
    }

    /**
     * Records a completed download: with brandEnName set, it adds the label
     * modelShowName<brandName brandEnName>, or modelShowName<brandName> when both names match, to
     * history and product lists and a day stamp to the time list. All three lists are then written
     * to statistics, history and cut_time, one entry per line, and a list that is empty has its
     * file deleted.
     */
    private void saveValueState() {
        if (brandEnName != null) {
            if (!brandEnName.equals(brandName)) {
                getParam.getCutHistoryRecode().add(modelShowName + "<" + brandName + " " + brandEnName + ">");
            } else {
                getParam.getCutHistoryRecode().add(modelShowName + "<" + brandName + ">");
            }
            ListTemp.clear();
            ListTemp = getComm.removeListLast(getParam.getCutHistoryRecode()); // copy之前要先清零不然会重复
            getParam.getCutHistoryRecode().clear();
            getParam.getCutHistoryRecode().addAll(ListTemp);
            // Calendar.MONTH counts from 0, hence the +1; the stamp is year-month-day without
            // padding, e.g. month index 2 is written as 3.
            Calendar ca = Calendar.getInstance();
            int year = ca.get(Calendar.YEAR);// 获取年份
            int month = ca.get(Calendar.MONTH);// 获取月份
            int day = ca.get(Calendar.DATE);// 获取日
            String strTime = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(day);
            getParam.getCutTime().add(strTime);
            String strProduct = null;
            if (!brandEnName.equals(brandName)) {
                strProduct = modelShowName + "<" + brandName + " " + brandEnName + ">";
            } else {
                strProduct = modelShowName + "<" + brandName + ">";
            }
            getParam.getCutProduct().add(strProduct);
            // Times and products are matched by index; if their counts differ both lists are
            // cleared, which keeps the written files aligned.
            if (getParam.getCutProduct() != null && getParam.getCutTime() != null &&
                    getParam.getCutTime().size() != getParam.getCutProduct().size()) {
                getParam.getCutTime().clear();
                getParam.getCutProduct().clear();
            }
        }
        if (getParam.getCutProduct() != null && getParam.getCutProduct().size() > 0) {
            try {
                File writeFile = new File(appPathstr, "statistics");
                FileOutputStream fOutStream = new FileOutputStream(writeFile);
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(fOutStream, "UTF-8");
                for (int i = 0; i < getParam.getCutProduct().size(); i++) {
                    outStreamWriter.write(getParam.getCutProduct().get(i));
                    outStreamWriter.write("\r\n");
                }
                outStreamWriter.flush();
                outStreamWriter.close();
                fOutStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "statistics");
        }
        // 切割历史记录
        if (getParam.getCutHistoryRecode() != null && getParam.getCutHistoryRecode().size() > 0) {
            try {
                File writeFile = new File(appPathstr, "history");
                FileOutputStream fOutStream = new FileOutputStream(writeFile);
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(fOutStream, "UTF-8");
                for (int i = 0; i < getParam.getCutHistoryRecode().size(); i++) {
                    outStreamWriter.write(getParam.getCutHistoryRecode().get(i));
                    outStreamWriter.write("\r\n");
                }
                outStreamWriter.flush();
                outStreamWriter.close();
                fOutStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "history");
        }
        if (getParam.getCutTime() != null && getParam.getCutTime().size() > 0) {
            try {
                File writeFile = new File(appPathstr, "cut_time");
                FileOutputStream fOutStream = new FileOutputStream(writeFile);
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(fOutStream, "UTF-8");
                for (int i = 0; i < getParam.getCutTime().size(); i++) {
                    outStreamWriter.write(getParam.getCutTime().get(i));
                    outStreamWriter.write("\r\n");
                }
                outStreamWriter.flush();
                outStreamWriter.close();
                fOutStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "cut_time");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly; returning true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 监视设备状态
    private void registerBoradcastReceiver() {
        // Listens for Bluetooth ACL connect and disconnect; the receiver turns them into handler
        // messages 1 and 0, which set ParmUtil.isConnectBle. Unregistered in onDestroy.
        IntentFilter stateChangeFilter = new IntentFilter();
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(stateChangeReceiver, stateChangeFilter);
    }

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Message m = new Message();
                m.what = 0;
                mHandler.sendMessage(m);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Message m = new Message();
                m.what = 1;
                mHandler.sendMessage(m);
            }
        }
    };

    /**
     * Sets an exact force for the current type model: shown, sent as THCF<force>; and saved, then
     * the 1800 ms lock starts. During a lock nothing is sent but the lock is kept. Offline the
     * field shows 0 and a disconnect message follows getBleState.
     */
    private void sendEditTextForce(String forceValue) {
        if ((ParmUtil.isConnectBle || ParmUtil.isConnectWifi)) {
            if (isSetOk) {
                if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                    getParam.setForceA(String.valueOf(forceValue));
                    ed_force.setText(getParam.getForceA());
                    ed_force.setSelection(ed_force.length());
                    getComm.sendCmd("THCF" + getParam.getForceA() + ";");
                    getParam.setSharedPreferences(mContext, "a_force", getParam.getForceA());
                } else if (getParam.getTypeModel() == 2) {
                    getParam.setForceB(String.valueOf(forceValue));
                    ed_force.setText(getParam.getForceB());
                    ed_force.setSelection(ed_force.length());
                    getComm.sendCmd("THCF" + getParam.getForceB() + ";");
                    getParam.setSharedPreferences(mContext, "b_force", getParam.getForceB());
                } else if (getParam.getTypeModel() == 3) {
                    getParam.setForceC(String.valueOf(forceValue));
                    ed_force.setText(getParam.getForceC());
                    ed_force.setSelection(ed_force.length());
                    getComm.sendCmd("THCF" + getParam.getForceC() + ";");
                    getParam.setSharedPreferences(mContext, "c_force", getParam.getForceC());
                }
            }
            sendForceDelay(false);
        } else {
            ed_force.setText("0");
            ed_force.setSelection(ed_force.length());
            if (getParam.getBleState()) {
                getComm.showText(getString(R.string.tip_ble_disconnect));
            } else {
                getComm.showText(getString(R.string.tip_wifi_disconnect));
            }
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Any requested orientation is replaced by portrait, so callers cannot turn this screen.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Parses the server reply. Code 100 means data arrived unless the data is one of two refusals;
     * 107 reports expired login; other codes and parse errors only close the loading dialog. On
     * success the dialog is left open for the cutting handler to close.
     */
    private void handleGetPltDataBackData(String mReceBackData) {
        if (mReceBackData != null) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(mReceBackData);
                int codeflag = jsonObject.getInteger("code");
                switch (codeflag) {
                    case 100:
                        String getBackData = jsonObject.getString("data");
                        // Only these two exact strings count as refusals; any other data text is
                        // treated as pattern data.
                        if (getBackData.equals("{\"name\":\"getpltdata\",\"return\":\"file does not exist\"}")) {
                            if ((proDialog != null) && (proDialog.isShowing())) {
                                proDialog.dismiss();
                            }
                            getComm.showText(getString(R.string.error_model_unexit));
                            return;
                        } else if (getBackData.equals("{\"name\":\"getpltdata\",\"return\":\"Insufficient Balance\"}")) {
                            if ((proDialog != null) && (proDialog.isShowing())) {
                                proDialog.dismiss();
                            }
                            getComm.showText(getString(R.string.error_insufficient_downloads));
                            return;
                        } else {
                            // Bookkeeping happens before processing, so the count and history are
                            // updated even if the later transform fails.
                            if (getParam.getUseVersionState()) {
                                usableNum = usableNum - 1;
                                getParam.setUsable(String.valueOf(usableNum));
                            }
                            saveValueState();
                            // With an edited copy the server data only gives the go-ahead; the cut
                            // uses the decrypted local file.
                            if (isModified) {
                                String temp = getParam.readToText(modifiedPath);
                                temp = AES.decrypt(temp);
                                handlerModifiedFilmData(temp);
                            } else {
                                getBackData = EasyAES.dencryptStringOld(getBackData);
                                handlerNormalFilmData(getBackData);
                            }
                        }
                        break;
                    case 107:
                        if ((proDialog != null) && (proDialog.isShowing())) {
                            proDialog.dismiss();
                        }
                        // 拒绝访问的，登录信息过期
                        getComm.showText(getString(R.string.login_info_expired));
                        break;
                    default:
                        // A missing code field throws on unboxing and ends in the catch, which
                        // likewise only closes the dialog.
                        if ((proDialog != null) && (proDialog.isShowing())) {
                            proDialog.dismiss();
                        }
                        break;
                }
            } catch (Exception e) {
                if ((proDialog != null) && (proDialog.isShowing())) {
                    proDialog.dismiss();
                }
            }
        }
    }

    /**
     * Turns an edited pattern into cutter data: optional one-off rotation, bounds, X and Y
     * mirrors, optional XY exchange, placement on the chosen sheet or the fixed Offset3mm shift,
     * and the -DA shift. The result is written to file1 and message 10 starts the transfer; a
     * failure in preparation closes the dialog and reports a failed cut.
     */
    private void handlerModifiedFilmData(String reTemp) {
        pltData = "";
        try {
            RedPltFileToPoint pTemp = new RedPltFileToPoint();
            pTemp.getCuttingString(reTemp);
            // 是否旋转
            if (rotateNum > 0.0) {
                pTemp.PeepParmAngle(rotateNum);
                rotateNum = 0.0;
                runOnUiThread(new Runnable() {
                    public void run() {
                        bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
                    }
                });
            }
            pTemp.setPointMinMax();
            // 镜像处理
            if (getParam.getXmirrorState()) {
                pTemp.DataMirror(0, 1);
            }
            if (getParam.getYmirrorState()) {
                pTemp.DataMirror(1, 0);
            }
            // 导出切割数据
            long xTemp, yTemp;
            if (getParam.getExchangeOutState()) {// 是否交换XY=true:导出的数据交换XY值
                xTemp = pTemp.getMaxXLenght();
                yTemp = pTemp.getMaxYLenght();
                pTemp.ExChangeXY();
            } else {
                xTemp = pTemp.getMaxYLenght();
                yTemp = pTemp.getMaxXLenght();
            }
            if (getParam.getCentertShowState()) {
                // Custom sheet from wSize and lSize in mm: for a small pattern x = W × 40 and y =
                // L × 40 − 800, so W 70 L 150 gives 2800 and 5200; a big pattern takes x from L
                // and y from W.
                if (selectId == 7 || selectId == 8) {
                    int x = 0;
                    int y = 0;
                    if (selectId == 7) {
                        if (!isBigSize) {//小号尺寸
                            x = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                            y = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                        } else {//大号尺寸
                            x = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                            y = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                        }
                    } else {
                        if (!isBigSize) {//小号尺寸
                            x = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                            y = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                        } else {//大号尺寸
                            x = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                            y = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                        }
                    }
                    pTemp.CustomOffsetCenter(xTemp, yTemp, x, y);
                } else {
                    pTemp.OffsetCenter(xTemp, yTemp, selectId, getParam.getExchangeOutState());
                }
            } else {
                pTemp.Offset3mm();
            }
            if (ParmUtil.modelShowName != null) {
                // A show name containing -DA gets the extra OffsetDA shift.
                if (ParmUtil.modelShowName.lastIndexOf("-DA") != -1) {
                    pTemp.OffsetDA();
                }
            }
            // 发送数据
            pltData = pTemp.OutputNowPLTData();
            if ((proDialog != null) && (proDialog.isShowing())) {
                proDialog.dismiss();
            }
            // file1 is overwritten on every cut; message 10 makes sendFileToMachine read it from
            // appPathstr/file1.
            File file = new File(appPathstr + "/" + "file1");
            // 存在先删除
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(pltData.getBytes());
            fileOutputStream.close();
            Message m = new Message();
            m.what = 10;
            mHandler.sendMessage(m);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if ((proDialog != null) && (proDialog.isShowing())) {
                proDialog.dismiss();
            }
            getComm.showText(getString(R.string.show_state50));
        }
    }

    /**
     * 处理两头被缝死的类型
     *
     * @param mData 点集合
     */
    private void getActualOffsetNum(List<SpClassPoint> mData, int maxX, int minX, int maxY, int minY) {
        // Finds the outline whose bounds equal the whole pattern's, then collects near-horizontal
        // segments (Y within 10) longer than 161 units and near-vertical ones (X within 10) into
        // span ranges. A span touching one side within 10 units is centred by half the leftover:
        // width 4000 with a 3000-wide span flush left gives need_offset_x = (4000 − 3000) / 2 =
        // 500.
        if (mData != null && mData.size() > 0) {
            int spMaxX = maxX - minX;
            int spMaxY = maxY - minY;
            int result = getMaxPosition(mData, spMaxX, spMaxY);
            if (result > -1) {
                int xAddMax = -1, xAddMin = -1;
                int yAddMax = -1, yAddMin = -1;
                for (int j = 0; j < mData.get(result).getPointList().size() - 1; j++) {
                    int valueStartX = mData.get(result).getPointList().get(j).getX();
                    int valueEndX = mData.get(result).getPointList().get(j + 1).getX();
                    int valueStartY = mData.get(result).getPointList().get(j).getY();
                    int valueEndY = mData.get(result).getPointList().get(j + 1).getY();
                    if (valueStartY == valueEndY || Math.abs(valueStartY - valueEndY) < 10) {
                        if (Math.abs(valueEndX - valueStartX) > 161) {
                            if (yAddMin == -1 && yAddMax == -1) {
                                yAddMin = valueStartY;
                                yAddMax = yAddMin;
                            }
                            yAddMax = Math.max(valueStartY, yAddMax);
                            yAddMin = Math.min(valueStartY, yAddMin);
                        }
                    }
                }
                for (int j = 0; j < mData.get(result).getPointList().size() - 1; j++) {
                    int valueStartX = mData.get(result).getPointList().get(j).getX();
                    int valueEndX = mData.get(result).getPointList().get(j + 1).getX();
                    int valueStartY = mData.get(result).getPointList().get(j).getY();
                    int valueEndY = mData.get(result).getPointList().get(j + 1).getY();
                    if (valueStartX == valueEndX || Math.abs(valueStartX - valueEndX) < 10) {
                        if (Math.abs(valueEndY - valueStartY) > 161) {
                            if (xAddMin == -1 && xAddMax == -1) {
                                xAddMax = valueStartX;
                                xAddMin = xAddMax;
                            }
                            xAddMax = Math.max(valueStartX, xAddMax);
                            xAddMin = Math.min(valueStartX, xAddMin);
                        }
                    }
                }
                int SpMaxYAdd = yAddMax - yAddMin;
                int SpMaxXAdd = xAddMax - xAddMin;
                //确定位置居中
                if (minX == xAddMin || (Math.abs(minX - xAddMin) < 10 && maxX > xAddMax)) {//贴po在模板左边的数据
                    need_offset_x = ((spMaxX - SpMaxXAdd) / 2);
                } else if (maxX == xAddMax || (Math.abs(maxX - xAddMax) < 10 && xAddMin > minX)) {//贴po在模板右边的数据
                    need_offset_x = ((SpMaxXAdd - spMaxX) / 2);
                } else {
                    need_offset_x = 0;
                }
                //确定位置居中
                if (minY == yAddMin || (Math.abs(minY - yAddMin) < 10 && maxY > yAddMax)) {//贴po在模板左边的数据
                    need_offset_y = ((spMaxY - SpMaxYAdd) / 2);
                } else if (maxY == yAddMax || (Math.abs(maxY - yAddMax) < 10 && yAddMin > minY)) {//贴po在模板右边的数据
                    need_offset_y = ((SpMaxYAdd - spMaxY) / 2);
                } else if (((yAddMin - minY == 40 || yAddMin - minY == 80) && maxY > yAddMax)) {
                    int temp_offset = spMaxY - (SpMaxYAdd + (yAddMin - minY));
                    if (yAddMin - minY > temp_offset) {
                        need_offset_y = ((temp_offset - (yAddMin - minY)) / 2);
                    } else {
                        need_offset_y = (((yAddMin - minY) - temp_offset) / 2);
                    }
                } else if (((maxY - yAddMax == 40 || maxY - yAddMax == 80) && minY < yAddMin)) {
                    int temp_offset = spMaxY - (SpMaxYAdd + (maxY - yAddMax));
                    if (maxY - yAddMax > temp_offset) {
                        need_offset_y = ((temp_offset - (maxY - yAddMax)) / 2);
                    } else {
                        need_offset_y = (((maxY - yAddMax) - temp_offset) / 2);
                    }
                } else {
                    need_offset_y = 0;
                }
            }
        }
    }

    /**
     * Returns the index of the first outline at which the running bounds, grown over outlines 0 to
     * i without reset, span exactly spMaxX by spMaxY, or −1 if none does. The height of those
     * bounds is compared with spMaxY and the width with spMaxX.
     */
    private int getMaxPosition(List<SpClassPoint> mData, int spMaxX, int spMaxY) {
        int result = -1;
        int maxX = -1;
        int maxY = -1;
        int minX = -1;
        int minY = -1;
        for (int i = 0; i < mData.size(); i++) {
            for (int j = 0; j < mData.get(i).getPointList().size(); j++) {
                if (maxX == -1 && minX == -1 && minY == -1 && maxY == -1) {
                    maxX = mData.get(i).getPointList().get(j).getX();
                    maxY = mData.get(i).getPointList().get(j).getY();
                    minX = maxX;
                    minY = maxY;
                }
                maxX = Math.max(mData.get(i).getPointList().get(j).getX(), maxX);
                maxY = Math.max(mData.get(i).getPointList().get(j).getY(), maxY);
                minX = Math.min(mData.get(i).getPointList().get(j).getX(), minX);
                minY = Math.min(mData.get(i).getPointList().get(j).getY(), minY);
            }
            int spTW = maxY - minY;
            int spTH = maxX - minX;
            boolean flagSize = ((spMaxY == spTW) && (spMaxX == spTH));
            if (flagSize) { //确定是这sp
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Plain and pad-paste pattern processing. On a failure nothing is sent; a failed preparation
     * closes the loading dialog and says the cut failed, a failed write is only printed.
     */
    private void handlerNormalFilmData(String reTemp) {
        //整理切割数据
        pltData = "";
        try {
            pltData = "";
            // The pad-paste layout runs only with auto state and pad-paste both on and product
            // type 100 or 105; every other cut takes the plain branch.
            if (getParam.getAutoState() && getParam.getAutoCutCircleState() && (getParam.getTypeProduct() == 100 || getParam.getTypeProduct() == 105)) {
                List<SpClassPoint> spListAllData = new ArrayList<>();
                RedPltFileToPoint pTemp = new RedPltFileToPoint();
                pTemp.getCuttingString(reTemp);
                spListAllData = pTemp.getSpClassPoints();
                pTemp.setPointMinMax();
                getActualOffsetNum(spListAllData, pTemp.getPointMaxX(), pTemp.getPointMinX(), pTemp.getPointMaxY(), pTemp.getPointMinY());//确定实际放置模板的坐标
                int value3mmX;
                int value3mmY;
                // Anchor for the layout: 8000 by 3600 units (200 by 90 mm) with centre start, the
                // chosen custom sheet as W × 40 and L × 40 − 800 without the big-size swap, or
                // 7807 by 3406 without centre start.
                if (getParam.getCentertShowState()) {
                    value3mmX = 8000; //200 * 40
                    value3mmY = 3600;
                    if (selectId == 7 || selectId == 8) {
                        int x = 0;
                        int y = 0;
                        if (selectId == 7) {
                            x = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                            y = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                        } else {
                            x = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                            y = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                        }

                        value3mmX = x;
                        value3mmY = y;
                    }
                } else {
                    value3mmX = 7807;
                    value3mmY = 3406;
                }


                //---------- 小孔矫正 ---------------
                String Temp = new RectangleConfig(1.515 / 2, 30, 11.03, 3.03).blist();//需要转换的数据
                getPlt.ReadFiletoPoint(Temp);
                getPlt.ExChangeXY();//按版正确的位置放置好
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(getPlt.iMinX, getPlt.iMinY);
                getPlt.OffsetSmallRoundedRectangle(value3mmX, value3mmY);

                Temp = getPlt.GetPorePositionData();
                getPlt.ReadFiletoPoint(Temp);//获取矫正孔数据
                getPlt.GetPointMinMax();//获取矫正孔的xy最大最小值

                getPlt.ExChangeXY();//按版正确的放置好在发送

                getPlt.ReadFiletoPoint(getPlt.OutputMiddleRoundedRectangleData());//长方形锁边数据
                String OutMiddleHole2 = getPlt.OutputNowPorePositionData();//导出矫正孔数据


                //------------ 小孔矫正 （结束）---------------

                //---------- 大孔矫正 ---------------
                Temp = new RectangleConfig(1.515 / 2, 30, 15.03, 3.03).blist();//需要转换的数据
                getPlt.ReadFiletoPoint(Temp);
                getPlt.ExChangeXY();//按版正确的位置放置好
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(getPlt.iMinX, getPlt.iMinY);
                getPlt.OffsetBigRoundedRectangle(value3mmX, value3mmY);

                Temp = getPlt.GetPorePositionData();
                getPlt.ReadFiletoPoint(Temp);//获取矫正孔数据
                getPlt.GetPointMinMax();//获取矫正孔的xy最大最小值

                getPlt.ExChangeXY();//按版正确的放置好在发送

                getPlt.ReadFiletoPoint(getPlt.OutputMiddleRoundedRectangleData());//长方形锁边数据
                String OutMiddleHole = getPlt.OutputNowPorePositionData();//导出矫正孔数据
                //------------- 大孔矫正  （结束）---------------------

                //重新赋值要补齐的数据
                getPlt.ReadFiletoPoint(reTemp);
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(getPlt.iMinX, getPlt.iMinY);
                long MaxX, MaxY;
                MaxX = getPlt.MaxXLenght;
                MaxY = getPlt.MaxYLenght;
                getPlt.ExChangeXY();
                getPlt.CustomOffset4RoundedRectangleCenter(MaxX, MaxY, value3mmX, value3mmY, need_offset_x, need_offset_y);
                getPlt.ReadFiletoPoint(getPlt.OutputMiddlePLTData());//长方形锁边数据

                //准备集合切割命令
                String pltDATA = "XSR;IN;" + OutMiddleHole2 + OutMiddleHole + getPlt.OutputNowPLTData(true) + "@";
                pltDATA = "DSZ:" + String.valueOf(pltDATA.length() - 3) + ";" + pltDATA;
                pltData = pltDATA;


            } else {
                // Plain branch: rotation, origin, mirrors, optional exchange, centring or
                // Offset3mm, the -DA shift, optional sort, then plain output or angle closing.
                getPlt.ReadFiletoPoint(reTemp);
                if (rotateNum > 0.0) {
                    getPlt.Rotate(rotateNum);
                    rotateNum = 0.0;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
                        }
                    });
                }
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(getPlt.iMinX, getPlt.iMinY);
                // 镜像处理
                if (getParam.getXmirrorState()) {
                    getPlt.DataMirror(0, 1);// x轴 X轴输出数据取反
                }
                if (getParam.getYmirrorState()) {
                    getPlt.DataMirror(1, 0);// y轴 Y轴输出数据取反
                }
                // 导出切割数据
                long xTemp, yTemp;
                if (getParam.getExchangeOutState()) {// 是否交换XY=true:导出的数据交换XY值
                    xTemp = getPlt.MaxXLenght;
                    yTemp = getPlt.MaxYLenght;
                    getPlt.ExChangeXY();
                } else {
                    xTemp = getPlt.MaxYLenght;
                    yTemp = getPlt.MaxXLenght;
                }
                // The exported middle data is read back, so the centring steps below work on that
                // form.
                getPlt.ReadFiletoPoint(getPlt.OutputMiddlePLTData());

                if (getParam.getCentertShowState()) {
                    if (selectId == 7 || selectId == 8) {
                        int x = 0;
                        int y = 0;
                        if (selectId == 7) {
                            if (!isBigSize) {
                                x = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                                y = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                            } else {
                                x = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                                y = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                            }
                        } else {
                            if (!isBigSize) {
                                x = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                                y = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                            } else {
                                x = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                                y = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                            }
                        }
                        getPlt.CustomOffsetCenter(xTemp, yTemp, x, y);
                    } else {
                        getPlt.OffsetCenter(xTemp, yTemp, selectId, getParam.getExchangeOutState());
                    }
                } else {
                    getPlt.Offset3mm();
                }
                // From history every -DA model gets OffsetDA; otherwise only with type model 4.
                if (ParmUtil.isClickHistory) {
                    if (modelName.lastIndexOf("-DA") != -1) {
                        getPlt.OffsetDA(getPlt.MaxXLenght);
                    }
                } else {
                    if (modelName.lastIndexOf("-DA") != -1) {
                        if (getParam.getTypeModel() == 4) {
                            getPlt.OffsetDA(getPlt.MaxXLenght);
                        }
                    }
                }

                if (getParam.getSortOutState()) {
                    getPlt.Sort();
                }

                // Ag and Cs are in mm; either above 0.1 turns on angle closing with values × 40,
                // e.g. 0.5 becomes 20 units, while one at or below 0.1 is first stored as 0.
                if (getParam.getAgNum() > 0.1 || getParam.getCsNum() > 0.1) {
                    if (getParam.getAgNum() <= 0.1) {
                        getParam.setAgNum(0);
                    }
                    if (getParam.getCsNum() <= 0.1) {
                        getParam.setCsNum(0);
                    }
                    int AgNum = (int) (getParam.getAgNum() * 40);
                    int CsNum = (int) (getParam.getCsNum() * 40);
                    pltData = getPlt.ProcAngleClosed(AgNum, CsNum);
                } else {
                    pltData = getPlt.OutputNowPLTData(false);// 撕膜数据
                }
            }


            if ((proDialog != null) && (proDialog.isShowing())) {
                proDialog.dismiss();
            }
            File file = new File(appPathstr + "/" + "file1");
            // 存在先删除
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(pltData.getBytes());
            fileOutputStream.close();
            Message m = new Message();
            m.what = 10;
            mHandler.sendMessage(m);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if ((proDialog != null) && (proDialog.isShowing())) {
                proDialog.dismiss();
            }
            getComm.showText(getString(R.string.show_state50));
        }
    }

    /**
     * Static handler holding the activity weakly, so queued messages do not keep a closed screen
     * alive. Codes: 0 and 1 Bluetooth link, 3 Wi-Fi drop, 6 machine reply, 9 force lock done, 10
     * send file1, 1009 server reply, 1020, 1022 and 1023 server errors.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TearingFoilCuttingActivity> mWeakReference;
        private String backData;

        public MyHandler(TearingFoilCuttingActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @SuppressLint("NonConstantResourceId")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity may already have been collected by the time a late message is handled.
            if (mWeakReference.get() == null) {
                return;
            }
            final TearingFoilCuttingActivity activity = mWeakReference.get();
            if (activity != null) {
                // Link and machine news (codes below 9) that arrive after onStop are dropped. The
                // what=9 that clears isSetOk and isRunning, the cut file and the server's replies
                // are still handled unless the screen is finishing.
                if (activity.isInpage || (msg.what >= 9 && !activity.isFinishing())) {
                    switch (msg.what) {
                        case 0:
                            ParmUtil.isConnectBle = false;
                            activity.getComm.showText(activity.getString(R.string.tip_ble_close));
                            break;
                        case 1:// 重新连接蓝牙
                            ParmUtil.isConnectBle = true;
                            activity.getComm.showText(activity.getString(R.string.tip_ble_connected));
                            break;
                        // The Wi-Fi link dropped (BREAK; from the receiver thread).
                        case 3:
                            ParmUtil.isConnectWifi = false;
                            activity.getComm.showText(activity.getString(R.string.tip_wifi_close));
                            break;
                        case 6:
                            // msg.obj is the raw reply string handed to handleMachineData.
                            backData = (String) msg.obj;
                            Log.e("REC_DATA-->", "接收到数据:" + backData);
                            if (backData != null) {
                                activity.handleMachineData(backData);
                            }
                            break;
                        case 10:// 发送切割文件到机器
                            activity.sendFileToMachine(activity.appPathstr + "/file1", activity);
                            break;
                        case 1020:
                            if ((activity.proDialog != null) && (activity.proDialog.isShowing())) {
                                activity.proDialog.dismiss();
                            }
                            activity.getComm.showText(activity.getString(R.string.response_timeout));
                            break;
                        case 1022:
                            if ((activity.proDialog != null) && (activity.proDialog.isShowing())) {
                                activity.proDialog.dismiss();
                            }
                            activity.getComm.showText(activity.getString(R.string.error_networt));
                            break;
                        case 1023:
                            if ((activity.proDialog != null) && (activity.proDialog.isShowing())) {
                                activity.proDialog.dismiss();
                            }
                            activity.getComm.showText(activity.getString(R.string.error_connt_server));
                            break;
                        case 1009:
                            backData = (String) msg.obj;
                            if (backData != null) {
                                activity.handleGetPltDataBackData(backData);
                            }
                            break;
                        case 9:
                            // Ends the force lock: drops the delay thread, closes the loading
                            // dialog and lets force, test and cut run again.
                            if (activity.setDelayTimeThread != null) {
                                activity.setDelayTimeThread.interrupt();
                                activity.setDelayTimeThread = null;
                            }
                            if ((activity.proDialog != null) && (activity.proDialog.isShowing())) {
                                activity.proDialog.dismiss();
                            }
                            activity.isSetOk = true;
                            activity.isRunning = false;
                            break;
                    }
                }
            }
        }
    }

    @Override
    public float getSizeInDp() {
        return 750f;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    /**
     * Status −1 or a missing manager restarts from the splash screen; status 1 applies the stored
     * language; other values change nothing.
     */
    private void validateAppStatus() {
        if (AppStatusManager.getInstance() != null) {
            int mStaus = AppStatusManager.getInstance().getAppStatus();
            if (mStaus == -1) {
                protectApp();
            } else if (mStaus == 1) {
                getParam.initLanguageState(this);
            }
        } else {
            protectApp();
        }
    }

    /**
     * Closes every registered screen and restarts from the splash screen.
     */
    private void protectApp() {
        AppManager.getAppManager().finishAllActivity();
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // 将Activity从AppManager的数据源（Add添加的对象）中移除
        super.onDestroy();
        // Removes the screen from AppManager, drops queued messages, unregisters the Bluetooth
        // receiver, closes the loading dialog and interrupts any worker threads.
        AppManager.getAppManager().finishActivity(this);
        isInpage = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        unregisterReceiver(stateChangeReceiver);
        if ((proDialog != null) && (proDialog.isShowing())) {
            proDialog.dismiss();
            proDialog = null;
        }
        if (saveDataLocalThread != null) {
            saveDataLocalThread.interrupt();
            saveDataLocalThread = null;
        }
        // An interrupted delay thread still posts 9; the handler ignores it because the screen is
        // finishing and isInpage is false.
        if (setDelayTimeThread != null) {
            setDelayTimeThread.interrupt();
            setDelayTimeThread = null;
        }
        // Interrupting the transfer thread during its 50 ms pause ends the chunk loop.
        if (sendFileThread != null) {
            sendFileThread.interrupt();
            sendFileThread = null;
        }
    }
}
