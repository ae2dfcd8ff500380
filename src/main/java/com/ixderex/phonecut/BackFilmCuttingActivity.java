/*
 * Shows one model's back-film cutting outline, lets the user pick a sheet size, centring and blade
 * force, and sends a prepared cut file to a cutter linked over Bluetooth or Wi-Fi. A cut runs as a
 * chain of steps across threads. The cut button sends GETVER;, and a machine reply containing VER:
 * (handed to MyHandler as code 6) starts the server request. The server reply (code 1009) is
 * turned into PLT text and written to file1 under the app's files directory, and code 10 then
 * streams that file to the machine. Force changes go out as THCF commands and hold back further
 * force, test and cut actions through isSetOk until the delay thread posts code 9. Most settings
 * are shared through static ParmUtil fields and the getParam object, which also stores values with
 * setSharedPreferences.
 */
package com.ixderex.phonecut;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import com.ixderex.util.PLTFileHandle;
import com.ixderex.util.ParmUtil;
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
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Implements CustomAdapt so the screen is scaled by the values returned from getSizeInDp and
 * isBaseOnWidth. It is also the single click listener for every button, checkbox and the force
 * field; onClick tells them apart by view id.
 */
public class BackFilmCuttingActivity extends AppCompatActivity implements CustomAdapt,OnClickListener{
    private final String TAG = "ModelImage";
    private LinearLayout LinearLayout_back;
    private Button bt_custom,bt_force_add,bt_force_less,bt_cut,bt_test;
    private CheckBox cb_size1,cb_size2,cb_size3,cb_size4,cb_size5,cb_size6,cb_size7,cb_size8,cb_cut_center;
    private EditText ed_force;
    private TextView tv_name,tv_show_y,tv_show_x,tv_show_time;
    private ImageView ItemImage,iv_modified;
    private DrawModelPagePltView plt_view;
    /**
     * Helper used for every outgoing machine command (sendCmd) and every toast (showText) on this
     * screen; it is built in initParm, so nothing may use it before onCreate has called initParm.
     */
    private CommonTool getComm;
    /**
     * Files directory of the app, set in initParm. It is the root for the cut file file1, for the
     * history, statistics, cut_time and modified_info files, and for the data/ tree built by
     * getLocalFilePath.
     */
    private String appPathstr;
    /**
     * Shared by both input dialogs: each call replaces it with the newly built dialog, and the
     * button listeners dismiss whatever this field holds when they run.
     */
    private AlertDialog tempDialog;
    private int failNum = 0;
    /**
     * Scratch list that saveValueState uses to hold the trimmed history before copying it back
     * into getParam's history list.
     */
    private List<String> ListTemp = new ArrayList<String>();
    private Context mContext;

    private AlertDialog alertDialog;

    private String catName,brandName,brandEnName,modelName,modelShowName,strDataLen,pltData,modifiedPath,packagePath;
    /**
     * isSetOk is false while a force change or force test is waiting for its delay to end.
     * changeForce, the test button, the cut button and sendEditTextForce do nothing to the force
     * while it is false. isRunning is true while a delay thread is alive, so a second request only
     * clears isSetOk and does not start another thread. Both are reset only by message code 9.
     */
    private boolean isClickBack = false,isYmirror = false,isSetOk = true,isRunning = false;
    private Thread setDelayTimeThread,saveDataLocalThread,sendFileThread;
    private ParmUtil getParam = new ParmUtil();
    private Bitmap bitmap;
    private Dialog proDialog;
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private PLTFileHandle getPlt = new PLTFileHandle();
    /**
     * selectId is the checked sheet size: 1 to 6 for the fixed boxes, 7 and 8 for the first and
     * second custom sizes, and 0 when no box matches. The cut code passes it to OffsetCenter or
     * uses it to pick a custom size entry.
     */
    private int xSizeNum = 0,ySizeNum = 0,selectId = 0;
    /**
     * True when the model is wider than 4400 or taller than 7600 units, as tested in selectCBox.
     * It picks which size boxes can be chosen automatically and swaps width and length when a
     * custom size is used.
     */
    private boolean isBigSize = false;
    /**
     * Remaining cut count parsed in handleClickCutModel; after a successful server reply it is
     * decreased by one and stored back with setUsable.
     */
    private int usableNum = 0;
    private Double rotateNum = 0.0;
    private ServerReturnErrorUtil showError;
    /**
     * Set true in onResume and false in onStop and onDestroy. MyHandler reads it to decide which
     * messages are still acted on.
     */
    private boolean isInpage = true;
    /**
     * Guards the cut button against repeat taps: while it reports running, a new tap shows a
     * notice instead of sending GETVER; again.
     */
    private ClickSleep mClickSleep = new ClickSleep();
    private MyHandler mHandler;
    /**
     * True when the path in modifiedPath is listed in getModifiedProductInfo, meaning the user has
     * saved an edited outline for this model. It switches drawing and cutting to that local file.
     */
    private boolean isModified = false;
    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. While
     * isInpage is false, that is, after onStop, link and machine news (codes below 9) are dropped;
     * the end of a delay, the cut file and the server's replies are still handled unless the
     * screen is finishing, so a screen left for a moment does not come back locked.
     */
    private static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected even while messages for it are still
         * queued; handleMessage checks the reference before every use.
         */
        private WeakReference<BackFilmCuttingActivity> mWeakReference;
        public MyHandler(BackFilmCuttingActivity activity) {
            mWeakReference = new WeakReference<BackFilmCuttingActivity>(activity);
        }
        private String backData;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mWeakReference.get() == null) {
                return;
            }
            final BackFilmCuttingActivity activity = mWeakReference.get();
            // Codes 9 and higher still run after onStop as long as the activity is not finishing.
            // Once onDestroy has run, isInpage is false and isFinishing is true, so every code is
            // then dropped.
            if (activity != null && (activity.isInpage || (msg.what >= 9 && !activity.isFinishing()))) {
                switch (msg.what) {
                    case 1:
                        ParmUtil.isConnectBle = true;
                        activity.getComm.showText(activity.getString(R.string.tip_ble_connected));
                        break;
                    case 0:
                        ParmUtil.isConnectBle = false;
                        activity.getComm.showText(activity.getString(R.string.tip_ble_close));
                        break;
                    case 6:
                        // Code 6 carries one reply string from the machine link; this local
                        // shadows the unused backData field.
                        String backData = (String) msg.obj;
                        Log.e("REC_DATA-->","接收到数据:"+backData);
                        if (backData != null) {
                            activity.handleMachineData(backData);
                        }
                        break;
                    // Code 10 is posted by both film handlers once file1 has been written, so
                    // sending always reads the file they just replaced.
                    case 10:
                        activity.sendFileToMachine(activity.appPathstr + "/file1",activity);
                        break;
                    // Code 1009 carries the server's JSON reply to requestPltData; a null payload
                    // is ignored and leaves the loading dialog open.
                    case 1009:
                        String data = (String) msg.obj;
                        if (data != null) {
                            activity.handleGetPltDataBackData(data);
                        }
                        break;
                    case 1020:
                        if (activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        activity.getComm.showText(activity.getString(R.string.response_timeout));
                        break;
                    // Code 9 ends a force delay: it stops the delay thread reference, closes the
                    // loading dialog and clears both flags. Force, test and cut actions then work
                    // again.
                    case 9:
                        if (activity.setDelayTimeThread != null) {
                            activity.setDelayTimeThread.interrupt();
                            activity.setDelayTimeThread = null;
                        }
                        if (activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        activity.isSetOk = true;
                        activity.isRunning = false;
                        break;
                    case 1023:
                        if (activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        activity.getComm.showText(activity.getString(R.string.error_connt_server));
                        break;
                    case 1022:
                        if (activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        activity.getComm.showText(activity.getString(R.string.error_networt));
                        break;
                    // Code 3 is posted by handleMachineData when the machine sends BREAK;, and it
                    // marks the Wi-Fi link as closed.
                    case 3:
                        ParmUtil.isConnectWifi = false;
                        activity.getComm.showText(activity.getString(R.string.tip_wifi_close));
                        break;


                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置软件盘不主动弹出，但可以通过触摸来弹出软件盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppManager.getAppManager().addActivity(this);

        // May call protectApp, which finishes this screen; onCreate still runs the setup below,
        // and the isFinishing check further down skips only the drawing.
        validateAppStatus();
        setContentView(R.layout.activity_back_film_cutting);
        // initParm must run first because it creates getComm and appPathstr, which the later setup
        // steps use. selectCBox fills the size labels from the model's listed size; showPng runs
        // later and, when it draws a PLT file, overwrites those labels with sizes measured from
        // the file.
        initParm();
        initView();
        selectCBox();//选择符合模型尺寸的耗材
        setForceState();
        registerBoradcastReceiver();
        // validateAppStatus and setForceState can both call finish; showPng is skipped then
        // because it needs catName, brandName and modelName to be set.
        if (isFinishing()) {
            return;
        }
        //绘制图片
        showPng();

    }

    /**
     * Looks up every view and sets this activity as the click listener. Size boxes 7 and 8 are
     * shown only when custom sheet sizes exist in ParmUtil.customSizeMapList.
     */
    private void initView() {
        ed_force = findViewById(R.id.ed_force);
        bt_custom = findViewById(R.id.bt_custom);
        cb_cut_center = findViewById(R.id.cb_cut_center);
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
        plt_view = findViewById(R.id.plt_view);
        iv_modified = findViewById(R.id.iv_modified);
        iv_modified.setOnClickListener(this);

        ed_force.setOnClickListener(this);
        // With no input type, tapping the force field does not open the keyboard; onClick opens
        // showInputForceDialog instead, so every typed force goes through sendEditTextForce.
        ed_force.setInputType(InputType.TYPE_NULL);
        LinearLayout_back.setOnClickListener(this);
        bt_custom.setOnClickListener(this);
        bt_cut.setOnClickListener(this);
        cb_cut_center.setOnClickListener(this);
        bt_force_add.setOnClickListener(this);
        bt_force_less.setOnClickListener(this);
        bt_test.setOnClickListener(this);
        cb_size1.setOnClickListener(this);
        cb_size2.setOnClickListener(this);
        cb_size3.setOnClickListener(this);
        cb_size4.setOnClickListener(this);
        cb_size5.setOnClickListener(this);
        cb_size6.setOnClickListener(this);
        // One custom size shows only box 7, while two or more show boxes 7 and 8 from the first
        // two entries. With none, both boxes are hidden and disabled, so selectId can never become
        // 7 or 8 and the cut code never reads the empty list.
        if (ParmUtil.customSizeMapList != null && ParmUtil.customSizeMapList.size()>0) {
            if (ParmUtil.customSizeMapList.size() == 1) {
                cb_size7.setOnClickListener(this);
                cb_size7.setVisibility(View.VISIBLE);
                cb_size7.setEnabled(true);
                cb_size7.setTextColor(Color.parseColor("#4097dc"));
                cb_size7.setText("W:"+ ParmUtil.customSizeMapList.get(0).get("wSize")+" L:"+ParmUtil.customSizeMapList.get(0).get("lSize")+" mm");
            } else {
                cb_size7.setOnClickListener(this);
                cb_size8.setOnClickListener(this);
                cb_size7.setEnabled(true);
                cb_size8.setEnabled(true);
                cb_size7.setVisibility(View.VISIBLE);
                cb_size8.setVisibility(View.VISIBLE);
                cb_size7.setTextColor(Color.parseColor("#4097dc"));
                cb_size8.setTextColor(Color.parseColor("#4097dc"));
                cb_size7.setText("W:"+ ParmUtil.customSizeMapList.get(0).get("wSize")+" L:"+ParmUtil.customSizeMapList.get(0).get("lSize")+" mm");
                cb_size8.setText("W:"+ ParmUtil.customSizeMapList.get(1).get("wSize")+" L:"+ParmUtil.customSizeMapList.get(1).get("lSize")+" mm");
            }
        } else {
            cb_size7.setEnabled(false);
            cb_size8.setEnabled(false);
            cb_size7.setVisibility(View.GONE);
            cb_size8.setVisibility(View.GONE);
        }
    }

    private void initParm() {
        appPathstr = getFilesDir().toString();
        CrashHandler.getInstance().init(getApplicationContext(),this);
        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        StatusBarUtil.setTranslucentStatus(this);
        showError = new ServerReturnErrorUtil(this);
        getComm = new CommonTool(this);
        mContext = getApplicationContext();
        // Clears any picture address left by an earlier screen.
        ParmUtil.selectPicUrl = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new handler is made on each resume; messages already queued on an older one still
        // reach this activity through its own weak reference.
        mHandler = new MyHandler(this);
        isInpage = true;
        // The receiving thread gets this handler only when a link is up; without one, machine
        // replies (code 6) are not routed here.
        if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
            ReceiverDevicesThread.getInstance().setHandler(mHandler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isInpage = false;
    }

    private void setForceState() {
        try {
            // modelTime is parsed as a long; a missing or non-numeric value throws and leaves the
            // update-time label unchanged.
            long ltime = Long.parseLong(ParmUtil.modelTime);
            tv_show_time.setText(getString(R.string.update_time)+ DateUtil.getDateToString(ltime,"yyyy-MM-dd HH:mm:ss"));
        } catch (Exception ex) {}
        if(ParmUtil.modelShowName != null){
            tv_name.setText(ParmUtil.modelShowName);
        }
        modelShowName = ParmUtil.modelShowName;
        catName = ParmUtil.catName;
        brandName = ParmUtil.brandName;
        brandEnName = ParmUtil.brandEnName;
        modelName = ParmUtil.modelName;
        // Without a model the screen goes back to the splash and sets nothing up.
        if (catName == null || brandName == null || modelName ==null) {
            startActivity(new Intent(BackFilmCuttingActivity.this,SplashActivity.class));
            finish();
            return;
        }

        // With no link the field just shows 0 and no command is sent.
        if (!ParmUtil.isConnectBle && !ParmUtil.isConnectWifi) {
            ed_force.setText("0");
            ed_force.setSelection(ed_force.length());
        } else {
            // Type models 1 and 4 use force A, 2 uses force B and 3 uses force C. Any other value
            // falls to the last branch, which uses force A and stores type model 1.
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                // A pre-model of 0, or one different from the current type model, means the
                // machine may hold another material's force, so the stored value is sent with
                // THCF.
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    String cmd = "THCF" + getParam.getForceA() + ";";
                    getComm.sendCmd(cmd);
                }
            } else if (getParam.getTypeModel() == 2) {
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    String cmd = "THCF" + getParam.getForceB() + ";";
                    getComm.sendCmd(cmd);
                }
            } else if (getParam.getTypeModel() == 3) {
                ed_force.setText(getParam.getForceC());
                ed_force.setSelection(ed_force.length());
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    String cmd = "THCF" + getParam.getForceC() + ";";
                    getComm.sendCmd(cmd);
                }
            } else {
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                getParam.setTypeModel(1);
                if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                    String cmd = "THCF" + getParam.getForceA() + ";";
                    getComm.sendCmd(cmd);
                }
            }
            // This test must run before setTypePreModel, which makes the two equal. When a force
            // was just sent, the delay locks the controls. Otherwise GETVF; asks the machine for
            // its values, and a reply holding V, F and ; is read back by handleMachineData into
            // the force field.
            if (getParam.getTypePreModel() == 0 || getParam.getTypePreModel() != getParam.getTypeModel()) {
                getParam.setTypePreModel(getParam.getTypeModel());
                sendForceDelay(false);
            } else {
                getComm.sendCmd("GETVF;");
            }
        }
    }

    private void selectCBox() {
        try {
            // Model sizes are in the same units as the PLT data; dividing by 40 gives the
            // millimetre figure shown. For example, 4000 by 8000 shows 100 and 200 mm.
            xSizeNum = Integer.parseInt(ParmUtil.modelSizeX);
            ySizeNum = Integer.parseInt(ParmUtil.modelSizeY);
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            String ySizeStr = nf.format(ySizeNum/40.0f);
            nf.setMaximumFractionDigits(2);
            String xSizeStr = nf.format(xSizeNum/40.0f);
            // A model no wider than 4400 and no taller than 7600 keeps its orientation. A larger
            // one is marked big and its two figures are swapped, matching the rotation that
            // showLocatPathDataToView applies to the drawing.
            if (xSizeNum < 4401){
                if (ySizeNum < 7601) {
                    isBigSize = false;
                    tv_show_x.setText(xSizeStr+" mm");
                    tv_show_y.setText(ySizeStr+" mm");
                }else {
                    isBigSize = true;
                    tv_show_x.setText(ySizeStr+" mm");
                    tv_show_y.setText(xSizeStr+" mm");
                }
            }else {
                isBigSize = true;
                tv_show_x.setText(ySizeStr+" mm");
                tv_show_y.setText(xSizeStr+" mm");
            }
        }catch (Exception e){
            String ySizeStr = String.valueOf(ySizeNum/40.0f);
            String xSizeStr = String.valueOf(xSizeNum/40.0f);
            tv_show_x.setText("0 mm");
            tv_show_y.setText("0 mm");
            if (xSizeNum < 4401){
                if (ySizeNum < 7601) {
                    isBigSize = false;
                    tv_show_x.setText(xSizeStr+" mm");
                    tv_show_y.setText(ySizeStr+" mm");
                }else {
                    isBigSize = true;
                    tv_show_x.setText(ySizeStr+" mm");
                    tv_show_y.setText(xSizeStr+" mm");
                }
            }else {
                isBigSize = true;
                tv_show_x.setText(ySizeStr+" mm");
                tv_show_y.setText(xSizeStr+" mm");
            }
        }

        // Worked case: a model of 3000 by 6000 is not big and gets box 1. A model of 4000 by 8000
        // is big, but its 8000 fails every big-size limit, so selectId stays 0 and no box is
        // checked. For a model that is not big, both remaining branches give box 2.
        selectId = 0;
        if (isBigSize) {
            if (xSizeNum < 9201 && ySizeNum < 7321) {
                selectId = 3;
            }else if (9200 < xSizeNum && xSizeNum < 11201 && ySizeNum < 7521){
                selectId = 4;
            }else if (11200 < xSizeNum && xSizeNum < 12601 && ySizeNum < 9321){
                selectId = 5;
            }else if (12600 < xSizeNum && xSizeNum < 16001 && ySizeNum < 11121){
                selectId = 6;
            }
        }else {
            if (3840 > xSizeNum && 7040> ySizeNum) {
                selectId = 1;
            }else if (3840 < xSizeNum && xSizeNum < 4241){
                selectId = 2;
            }else {
                selectId = 2;
            }
        }
        //勾选对应尺寸
        initCbSize(selectId);
        //选中项是否居中
        if (getParam.getCentertShowState()) {
            cb_cut_center.setChecked(true);
        } else {
            cb_cut_center.setChecked(false);
        }
    }

    /**
     * Unchecks all eight boxes and then checks only the one matching size; 0 or any value outside
     * 1 to 8 leaves none checked.
     */
    private void initCbSize(int size) {
        cb_size1.setChecked(false);
        cb_size2.setChecked(false);
        cb_size3.setChecked(false);
        cb_size4.setChecked(false);
        cb_size5.setChecked(false);
        cb_size6.setChecked(false);
        cb_size7.setChecked(false);
        cb_size8.setChecked(false);
        if (size == 1){
            cb_size1.setChecked(true);
        }
        if (size == 2){
            cb_size2.setChecked(true);
        }
        if (size == 3){
            cb_size3.setChecked(true);
        }
        if (size == 4){
            cb_size4.setChecked(true);
        }
        if (size == 5){
            cb_size5.setChecked(true);
        }
        if (size == 6){
            cb_size6.setChecked(true);
        }
        if (size == 7){
            cb_size7.setChecked(true);
        }
        if (size == 8){
            cb_size8.setChecked(true);
        }
    }

    //输入更多参数的弹窗
    private void showInputPeepParmDialog(View view) {
        AlertDialog.Builder alertDialogcreate=new AlertDialog.Builder(this);//创建Builder
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.input_force_dialog,null);
        alertDialogcreate.setView(dialogView);
        final TextView tv_title = dialogView.findViewById(R.id.tv_title);
        final EditText ed_in_force = dialogView.findViewById(R.id.ed_in_force);
        Button bt_cancel = dialogView.findViewById(R.id.bt_cancel);
        Button bt_ok = dialogView.findViewById(R.id.bt_ok);
        tv_title.setText(getString(R.string.peep_parm_tip));
        // The number class with the decimal flag lets the keyboard offer a decimal point.
        ed_in_force.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL |InputType.TYPE_CLASS_NUMBER);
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
                hideInput();
                String parmStr = ed_in_force.getText().toString().trim();
                try {
                    rotateNum = Double.parseDouble(parmStr);
                }catch (Exception e) {
                    rotateNum = 0.0;
                }
            }
        });
         tempDialog = alertDialogcreate.create();
        tempDialog.setView( dialogView, 0, 0, 0, 0);
        //获取焦点
        ed_in_force.setFocusable(true);
        ed_in_force.setFocusableInTouchMode(true);
        ed_in_force.requestFocus();
        // The keyboard is asked for after 200 ms so the dialog has time to show and give the field
        // focus; the timer cancels itself after this one run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ed_in_force.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(ed_in_force, 0);
                timer.cancel();
            }
        }, 200);
        tempDialog.show();

    }

    /**
     * Asks for a whole-number force. An empty entry changes nothing; otherwise the field is
     * updated and the value goes through sendEditTextForce, which checks the link and the isSetOk
     * lock.
     */
    private void showInputForceDialog(View view) {
        AlertDialog.Builder alertDialogcreate=new AlertDialog.Builder(this);//创建Builder
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.input_force_dialog,null);
        alertDialogcreate.setView(dialogView);
        final TextView tv_title = dialogView.findViewById(R.id.tv_title);
        final EditText ed_in_force = dialogView.findViewById(R.id.ed_in_force);
        Button bt_cancel = dialogView.findViewById(R.id.bt_cancel);
        Button bt_ok = dialogView.findViewById(R.id.bt_ok);
        tv_title.setText(getString(R.string.force));
        // Plain number input allows digits only, so the value later sent after THCF holds no sign
        // or decimal point.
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
                hideInput();
                String forceStr = ed_in_force.getText().toString().trim();
                if (forceStr != null && forceStr.length() > 0) {
                    ed_force.setText(forceStr);
                    sendEditTextForce(forceStr);
                }
            }
        });
        tempDialog = alertDialogcreate.create();
        tempDialog.setView( dialogView, 0, 0, 0, 0);
        //获取焦点
        ed_in_force.setFocusable(true);
        ed_in_force.setFocusableInTouchMode(true);
        ed_in_force.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ed_in_force.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(ed_in_force, 0);
                timer.cancel();
            }
        }, 200);
        tempDialog.show();
    }

    protected void hideInput() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view can still be null early in the window's life, in which case there is no
        // window token and nothing is hidden.
        View v = getWindow().peekDecorView();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Locks force, test and cut actions for a fixed time after a force command: 3000 ms for a test
     * cut and 1800 ms otherwise. The thread then posts code 9 to unlock them. Nothing happens when
     * no link is up.
     */
    private void sendForceDelay(final boolean isTestButton) {
        if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
            isSetOk = false;
            // If a delay is already running, only isSetOk is cleared and the running thread's code
            // 9 will unlock everything, so repeat taps do not stack delays.
            if (!isRunning) {
                proDialog = LoadingDialog.getLoadingDialog(BackFilmCuttingActivity.this, "......", false);
                proDialog.show();
                isRunning = true;
                //延时后通知刀压设置完成
                setDelayTimeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isTestButton) {
                                Thread.sleep(3000);
                            } else {
                                Thread.sleep(1800);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the sleep early, but the thread still goes on to
                            // post code 9.
                            e.printStackTrace();
                        }
                        // mHandler is read only after the sleep, and onResume, which creates it,
                        // has normally run by then.
                        Message message = mHandler.obtainMessage();
                        message.what = 9;
                        mHandler.sendMessage(message);
                    }
                });
                setDelayTimeThread.start();
            }
        }
    }

    //打印方式列表
    public void showList(View v){
        // The print choices are built only when the product type is 100 and the type model is 2;
        // in every other case a tap on the custom button does nothing.
        if (100 == getParam.getTypeProduct()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.select_print_tip));
            View dialog_custom = LayoutInflater.from(this).inflate(R.layout.custom_alertdialog,null);
            builder.setView(dialog_custom);
            Button bt_print_box = dialog_custom.findViewById(R.id.bt_print_box);
            Button bt_print_pc = dialog_custom.findViewById(R.id.bt_print_pc);
            Button bt_print_uv = dialog_custom.findViewById(R.id.bt_print_uv);
            Button bt_print_canon = dialog_custom.findViewById(R.id.bt_print_canon);
            Button bt_print_epson = dialog_custom.findViewById(R.id.bt_print_epson);
            if (2 == getParam.getTypeModel()) {
                bt_print_box.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(BackFilmCuttingActivity.this, CustomPicCloudBoxActivity.class);
                        startActivity(intent);
                    }
                });
                bt_print_pc.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(BackFilmCuttingActivity.this, CustomPicPrintServerActivity.class);
                        startActivity(intent);
                    }
                });
                bt_print_uv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(BackFilmCuttingActivity.this,CustomPicUvActivity.class);
                        startActivity(intent);
                    }
                });
                bt_print_canon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(BackFilmCuttingActivity.this,CustomPicCanonActivity.class);
                        startActivity(intent);
                    }
                });
                bt_print_epson.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(BackFilmCuttingActivity.this,CustomPicEsponActivity.class);
                        startActivity(intent);
                    }
                });
                // The shown dialog is kept in alertDialog so each choice's listener can dismiss it
                // before starting its screen.
                alertDialog=builder.show();
            }
        }
    }

    /**
     * Deletes an edited outline file and its entry in the list of edited files, then rewrites
     * modified_info with the remaining paths, one per line, in UTF-8. When the list ends up empty,
     * the file is deleted instead.
     */
    private void deleteFileInfoLocal(String deleteFilePath) {
        File deleteFile = new File(deleteFilePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size()>0 && deleteFilePath != null) {
            for (int i = 0;i<getParam.getModifiedProductInfo().size();i++) {
                // Only the first matching entry is removed; the loop stops right after the
                // removal, so the shifted indexes are never read.
                if (deleteFilePath .equals(getParam.getModifiedProductInfo().get(i))) {
                    getParam.getModifiedProductInfo().remove(i);
                    break;
                }
            }
        }

        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0) {
            try {
                FileOutputStream fout = new FileOutputStream(new File(appPathstr, "modified_info"));
                OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
                for (int i = 0; i < getParam.getModifiedProductInfo().size(); i++) {
                    writer.write(getParam.getModifiedProductInfo().get(i));
                    writer.write("\r\n");
                }
                writer.flush();
                writer.close();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr,"modified_info");
        }
    }

    /**
     * 显示已修改文件的处理弹窗
     */
    private void showModifiedDialog() {
        final CustomModifiedDialog dialog = new CustomModifiedDialog(this);
        dialog.setOnClickBottomListener(new CustomModifiedDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                // Zero transitions before and after startActivity make the switch to the editor
                // happen with no animation.
                overridePendingTransition(0, 0);
                Intent intent = new Intent(BackFilmCuttingActivity.this,PltEditActivity.class);
                intent.putExtra("IS_BACK_MAIN_POSITION",1);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                //恢复到原始状态
                isModified = false;
                ItemImage.setVisibility(View.VISIBLE);
                plt_view.setVisibility(View.GONE);
                deleteFileInfoLocal(modifiedPath);
                selectCBox();
                showPng();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.layout_back:
                finish();
                break;
            case R.id.bt_custom:
                showList(v);
                break;
            case R.id.bt_cut:
                //调用裁切接口
                handleClickCutModel();
                break;
            // The stored value is 0 when centring is turned on and 1 when it is turned off; the
            // in-memory flag that the cut code reads is switched along with it.
            case R.id.cb_cut_center:
                //裁切是否居中裁切
                if (getParam.getCentertShowState()){
                    getParam.setSharedPreferences(mContext,
                            "center_cut", "1");
                    cb_cut_center.setChecked(false);
                    getParam.setCentertShowState(false);
                }else {
                    cb_cut_center.setChecked(true);
                    getParam.setSharedPreferences(mContext,
                            "center_cut", "0");
                    getParam.setCentertShowState(true);
                }
                break;
            case R.id.bt_force_add:
                //增加刀压
                if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
                    changeForce(true);
                }
                break;
            case R.id.bt_force_less:
                //减少刀压
                if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
                    changeForce(false);
                }
                break;
            case R.id.ed_force:
                showInputForceDialog(v);
                break;
            // With an edited outline the user is asked first; otherwise the editor opens at once
            // and this screen finishes.
            case R.id.iv_modified:
                //弹框问是否进入编辑修改页面
                if (isModified) {
                    showModifiedDialog();
                } else {
                    overridePendingTransition(0, 0);
                    Intent intent = new Intent(this, PltEditActivity.class);
                    intent.putExtra("IS_BACK_MAIN_POSITION",1);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
                break;
            // Runs only when a link is up and no force delay is pending. THCT; is sent first, then
            // the longer 3000 ms delay locks the controls.
            case R.id.bt_test:
                //测试刀压
                if ((ParmUtil.isConnectWifi || ParmUtil.isConnectBle) && isSetOk) {
                    getComm.sendCmd("THCT;");
                    isSetOk = false;
                    sendForceDelay(true);
                }
                break;
            // Picking a box by hand overrides the automatic choice; initCbSize keeps exactly one
            // box checked.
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
        }
    }

    /**
     * 改变刀压
     * @param isAdd:是否是+;false:-
     */
    private void changeForce(boolean isAdd) {
        // While a delay is pending, the force is left unchanged, but sendForceDelay below still
        // runs and clears isSetOk.
        if (isSetOk) {
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                int tmpForce = Integer.parseInt(getParam.getForceA());
                if (isAdd) {
                    // Adding stops once the value reaches 1000 and subtracting stops at 10. For
                    // example, 1000 stays 1000 on add, 20 becomes 10 on subtract, and 10 stays 10.
                    // A value of 995 would still rise to 1005.
                    if (tmpForce < 1000) {
                        tmpForce = tmpForce + 10;
                    }
                } else {
                    if (tmpForce > 10) {
                        tmpForce = tmpForce - 10;
                    }
                }
                getParam.setForceA(String.valueOf(tmpForce));
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                String cmd = "THCF"+ getParam.getForceA()+";";
                getComm.sendCmd(cmd);
                getParam.setSharedPreferences(mContext,
                        "a_force", getParam.getForceA());
            } else if (getParam.getTypeModel() == 2) {
                int tmpForce = Integer.parseInt(getParam.getForceB());
                if (isAdd) {
                    if (tmpForce < 1000) {
                        tmpForce = tmpForce + 10;
                    }
                } else {
                    if (tmpForce > 10) {
                        tmpForce = tmpForce - 10;
                    }
                }
                getParam.setForceB(String.valueOf(tmpForce));
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                String cmd = "THCF"+ getParam.getForceB()+";";
                getComm.sendCmd(cmd);
                getParam.setSharedPreferences(mContext,
                        "b_force", getParam.getForceB());
            } else if (getParam.getTypeModel() == 3) {
                int tmpForce = Integer.parseInt(getParam.getForceC());
                if (isAdd) {
                    if (tmpForce < 1000) {
                        tmpForce = tmpForce + 10;
                    }
                } else {
                    if (tmpForce > 10) {
                        tmpForce = tmpForce - 10;
                    }
                }
                getParam.setForceC(String.valueOf(tmpForce));
                ed_force.setText(getParam.getForceC());
                ed_force.setSelection(ed_force.length());
                String cmd = "THCF"+ getParam.getForceC()+";";
                getComm.sendCmd(cmd);
                getParam.setSharedPreferences(mContext,
                        "c_force", getParam.getForceC());
            }
        }
        // Every press restarts the lock, so the cut button waits 1800 ms after the last force
        // change.
        sendForceDelay(false);
    }

    /**
     * Starts a cut by asking the machine for its version with GETVER;. The rest of the cut runs
     * when the reply arrives in handleMachineData. It needs no pending force delay, a live link
     * and a matched machine.
     */
    private void handleClickCutModel() {
        if (isSetOk) {
            if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
                if (ParmUtil.isNowMatchUser) {
                    try {
                        // With a counted licence, a remaining count from 1 to 10 shows a warning,
                        // for example 5 left. A value that cannot be parsed skips the warning and
                        // leaves usableNum unchanged.
                        usableNum = Integer.parseInt(getParam.getUsable());
                        if (getParam.getUseVersionState()) {
                            if (usableNum<11 && usableNum>0) {
                                String useStr = getString(R.string.show_state78)+String.valueOf(usableNum)+getString(R.string.show_state46);
                                getComm.showText(useStr);
                            }
                        }
                    } catch (Exception e) {}
                    if (!mClickSleep.isRuning()) {
                        getComm.sendCmd("GETVER;");
                        mClickSleep.runWithTime(5000);
                    } else {
                        getComm.showText(getString(R.string.show_state80));
                    }
                } else {
                    getComm.showText(getString(R.string.tip_no_match_machine));
                }
            } else {
                // Without a link, the message names the link type chosen in settings, and the
                // connect dialog opens for that same type.
                if (getParam.getBleState()) {
                    getComm.showText(getString(R.string.tip_ble_disconnect));
                } else {
                    getComm.showText(getString(R.string.tip_wifi_disconnect));
                }
                getComm.showConnDeviceDialog(getParam.getBleState());
            }
        } else {
            Log.e("Force set","setting...");
        }

    }

    /**
     * Acts on one machine reply. The checks below are not exclusive, so a single string can match
     * several of them.
     */
    private void handleMachineData(String backData) {
        if (backData.equals("BREAK;")) {
            Message message = new Message();
            message.what = 3;
            mHandler.sendMessage(message);
        }
        // A version reply marks the cut as not yet reported and fetches the cut data from the
        // server; this is the only step that leads on to requestPltData.
        if (backData.indexOf("VER:") != -1) {
            getParam.setIsCutSuccess(false);
            //请求裁切数据
            requestPltData();

        }
        // Speed is the text between the first V and the first ;, and force is the text after the
        // first F up to the last character. For V100;F200; that gives speed 100 and force 200. The
        // force is then stored for the current type model.
        if (backData.indexOf("V") != -1 && backData.indexOf("F") != -1
                && backData.indexOf(";") != -1) {

            String tempSpeed = backData.substring(backData.indexOf("V")+1,backData.indexOf(";"));
            String tempForce = backData.substring(backData.indexOf("F")+1,backData.length()-1);
            ParmUtil.nowForce = tempForce;
            ParmUtil.nowSpeed = tempSpeed;
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                getParam.setForceA(tempForce);
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext,
                        "a_force", getParam.getForceA());
            } else if (getParam.getTypeModel() == 2) {
                getParam.setForceB(tempForce);
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext,
                        "b_force", getParam.getForceB());
            } else if (getParam.getTypeModel() == 3) {
                getParam.setForceC(tempForce);
                ed_force.setText(tempForce);
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext,
                        "c_force", getParam.getForceC());
            }
        }

        // A reply with FAIL marks the cut as reported, so a later OK shows the completion message
        // rather than the first-OK message.
        if (backData.equals("FAIL;") || backData.indexOf("FAIL") != -1) {
            getParam.setIsCutSuccess(true);
            getComm.showText(getString(R.string.show_state50));
        }
        // The first OK after a version reply shows one message and sets the flag; any further OK
        // replies show the cut-complete message.
        if (backData.equals("OK;") || backData.indexOf("OK") != -1) {
            if (!getParam.getIsCutSuccess()) {
                getParam.setIsCutSuccess(true);
                getComm.showText(getString(R.string.show_state52));
            } else {
                getComm.showText(getString(R.string.cut_complete));
            }
        }
    }

    private void requestPltData() {
        proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.show_state35)+"...", false);
        proDialog.show();
        // The server is sent 1 when the counted licence state is on and 2 otherwise; its reply
        // comes back through mHandler as code 1009 or as one of the error codes.
        if (getParam.getUseVersionState()) {
            getNewOrder.getPltData(mHandler, getParam.getUser(),getParam.getToken(),
                    "1",catName,brandName,modelName);
        } else {
            getNewOrder.getPltData(mHandler, getParam.getUser(),getParam.getToken(),
                    "2",catName,brandName,modelName);
        }
    }

    private void showPng() {
        // An address without brand= is treated as a local file path, and the edited copy sits
        // beside it with md.th appended. Otherwise the edited copy is looked up under the data/
        // tree built from the encoded names.
        if(!ParmUtil.modelUrl.contains("brand=")){
            modifiedPath = ParmUtil.modelUrl+"md.th";
        } else {
            String productPath = getLocalFilePath(catName,brandName,modelName);
            modifiedPath = productPath+"md.th";
        }
        // isModified becomes true only if the exact path appears in the stored list of edited
        // files.
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size()>0) {
            for (int i=0;i<getParam.getModifiedProductInfo().size();i++) {
                if (modifiedPath.equals(getParam.getModifiedProductInfo().get(i))) {
                    isModified = true;
                    break;
                }
            }
        }

        // Local models are always drawn from their PLT file; remote models show the downloaded
        // thumbnail unless an edited file exists.
        if(!ParmUtil.modelUrl.contains("brand=")){
            showLocatPathDataToView(isModified);
        } else {//缩略图中
            if (isModified) {
                showLocatPathDataToView(true);
            } else {
                plt_view.setVisibility(View.GONE);
                ItemImage.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(ParmUtil.modelUrl).
                        apply(new RequestOptions().placeholder(R.mipmap.no_preview2).dontAnimate())
                        .into(ItemImage);
            }
        }

    }

    /**
     * Draws a PLT outline in the preview and fills the size labels. The file is read, decrypted
     * with AES, parsed into points, moved to the origin and mirrored. It is then rotated when its
     * size passes the same limits as selectCBox. Any failure is only logged, which leaves the
     * preview visible but empty.
     */
    private void showLocatPathDataToView(boolean isModified) {
        plt_view.setVisibility(View.VISIBLE);
        ItemImage.setVisibility(View.GONE);
        try {
            RedPltFileToPoint mRedPlt = new RedPltFileToPoint();
            String testData = null;
            if (isModified) {
                testData = getParam.readToText(modifiedPath);
                testData = AES.decrypt(testData);
            } else {
                testData = getParam.readToText(ParmUtil.modelUrl);
                testData = AES.decrypt(testData);
            }

            mRedPlt.getCuttingString(testData);
            List<SpClassPoint> spPointList = null;
            spPointList = mRedPlt.getSpClassPoints();
            // An empty point list draws nothing and leaves the labels as selectCBox set them.
            if (spPointList != null && spPointList.size()>0) {
                mRedPlt.setPointMinMax();
                mRedPlt.OffsetOrigin(mRedPlt.getPointMinX(), mRedPlt.getPointMinY());
                mRedPlt.DataMirror(0, 1);
                int rotateIntNum =0;
                // Example: a width of 5000 exceeds 4400, so the outline is rotated, and the labels
                // show 5000/40 = 125 mm as the second figure.
                if (mRedPlt.getMaxXLenght() < 4401) {
                    if (mRedPlt.getMaxYLenght() < 7601) {
                        rotateIntNum = 0;
                    } else {
                        rotateIntNum = 1;
                    }
                } else {
                    rotateIntNum = 1;
                }
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                String ySizeStr = nf.format(mRedPlt.getMaxYLenght()/40.0f);
                nf.setMaximumFractionDigits(2);
                String xSizeStr = nf.format(mRedPlt.getMaxXLenght()/40.0f);
                // After Rotate the bounds are measured again and the Y mirror is applied again
                // before drawing.
                if(rotateIntNum != 0) {
                    tv_show_x.setText(ySizeStr+" mm");
                    tv_show_y.setText(xSizeStr+" mm");
                    mRedPlt.Rotate();
                    mRedPlt.setPointMinMax();
                    mRedPlt.DataMirror(0, 1);
                } else {
                    tv_show_x.setText(xSizeStr+" mm");
                    tv_show_y.setText(ySizeStr+" mm");
                }
                // The view is given the lengths measured after any rotation, so its scaling
                // matches the drawn points.
                plt_view.init(mContext,spPointList, mRedPlt.getMaxXLenght(), mRedPlt.getMaxYLenght(),false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a successful cut request. One entry is added to the history and product lists and
     * the current date to the time list. All three lists are then written to their files, and an
     * empty list deletes its file. Nothing is added when brandEnName is null, but the files are
     * still rewritten.
     */
    private void saveValueState() {
        if (brandEnName != null) {
            // The English brand name is added to the label only when it differs from brandName,
            // for example Model<Brand EnBrand> rather than Model<Brand>.
            if (!brandEnName.equals(brandName)) {
                getParam.getCutHistoryRecode().add(modelShowName+"<"+brandName+" "+brandEnName+">");
            } else {
                getParam.getCutHistoryRecode().add(modelShowName+"<"+brandName+">");
            }
            // removeListLast works on the history list, and its result replaces the history list's
            // contents in place, so getParam keeps the same list object.
            ListTemp.clear();
            ListTemp = getComm.removeListLast(getParam.getCutHistoryRecode());
            getParam.getCutHistoryRecode().clear();
            getParam.getCutHistoryRecode().addAll(ListTemp);

            Calendar c = Calendar.getInstance();
            // The date is year-month-day with no zero padding; one is added to the month because
            // Calendar counts months from zero.
            String cutDate = c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH) + 1)+"-"+c.get(Calendar.DATE);
            getParam.getCutTime().add(cutDate);

            if (!brandEnName.equals(brandName)) {
                getParam.getCutProduct().add(modelShowName+"<"+brandName+" "+brandEnName+">");
            } else {
                getParam.getCutProduct().add(modelShowName+"<"+brandName+">");
            }
            // Product and time entries are written as matching pairs; if their counts ever differ,
            // both lists are cleared so no date is paired with the wrong product.
            if (getParam.getCutProduct() != null && getParam.getCutTime() != null && getParam.getCutTime().size() != getParam.getCutProduct().size()) {
                getParam.getCutTime().clear();
                getParam.getCutProduct().clear();

            }
        }
        // Each file holds one entry per line, ending in CR LF, and is fully rewritten every time.
        if (getParam.getCutProduct() != null && getParam.getCutProduct().size() > 0) {
            try {
                FileOutputStream fout = new FileOutputStream(new File(appPathstr, "statistics"));
                OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
                for (int i = 0; i < getParam.getCutProduct().size(); i++) {
                    writer.write(getParam.getCutProduct().get(i));
                    writer.write("\r\n");
                }
                writer.flush();
                writer.close();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr,"statistics");
        }

        if (getParam.getCutHistoryRecode() != null && getParam.getCutHistoryRecode().size() > 0) {
            try {
                FileOutputStream fout = new FileOutputStream(new File(appPathstr, "history"));
                OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
                for (int i = 0; i < getParam.getCutHistoryRecode().size(); i++) {
                    writer.write(getParam.getCutHistoryRecode().get(i));
                    writer.write("\r\n");
                }
                writer.flush();
                writer.close();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr,"history");
        }

        if (getParam.getCutTime() != null && getParam.getCutTime().size() > 0) {
            try {
                FileOutputStream fout = new FileOutputStream(new File(appPathstr, "cut_time"));
                OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8");
                for (int i = 0; i < getParam.getCutTime().size(); i++) {
                    writer.write(getParam.getCutTime().get(i));
                    writer.write("\r\n");
                }
                writer.flush();
                writer.close();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr,"cut_time");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back simply closes this screen without any confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Listens for Bluetooth link changes of any device and turns them into handler codes 0 and 1,
     * which update ParmUtil.isConnectBle while the screen is shown.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        }
    };

    private void registerBoradcastReceiver() {
        IntentFilter stateChangeFilter = new IntentFilter();
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        //注册广播
        registerReceiver(stateChangeReceiver, stateChangeFilter);
    }

    /**
     * 发送手动输入的刀压
     */
    private void sendEditTextForce(String forceStr) {
        if (!ParmUtil.isConnectBle && !ParmUtil.isConnectWifi) {
            ed_force.setText("0");
            ed_force.setSelection(ed_force.length());
            if (getParam.getBleState()) {
                getComm.showText(getString(R.string.tip_ble_disconnect));
            } else {
                getComm.showText(getString(R.string.tip_wifi_disconnect));
            }
        } else {
            // While a delay is pending, the typed value is neither stored nor sent, though the
            // field already shows it and the delay is restarted.
            if (isSetOk) {
                if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                    getParam.setForceA(forceStr);
                    ed_force.setText(getParam.getForceA());
                    ed_force.setSelection(ed_force.length());
                    String cmd = "THCF"+ getParam.getForceA()+";";
                    getComm.sendCmd(cmd);
                    getParam.setSharedPreferences(mContext,
                            "a_force", getParam.getForceA());
                } else if (getParam.getTypeModel() == 2) {
                    getParam.setForceB(forceStr);
                    ed_force.setText(getParam.getForceB());
                    ed_force.setSelection(ed_force.length());
                    String cmd = "THCF"+ getParam.getForceB()+";";
                    getComm.sendCmd(cmd);
                    getParam.setSharedPreferences(mContext,
                            "b_force", getParam.getForceB());
                } else if (getParam.getTypeModel() == 3) {
                    getParam.setForceC(forceStr);
                    ed_force.setText(getParam.getForceC());
                    ed_force.setSelection(ed_force.length());
                    String cmd = "THCF"+ getParam.getForceC()+";";
                    getComm.sendCmd(cmd);
                    getParam.setSharedPreferences(mContext,
                            "c_force", getParam.getForceC());
                }
            }
            sendForceDelay(false);
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 发送裁切文件到机器，并显示进度对话框
     */
    private void sendFileToMachine(final String path,Activity activity)
    {
        //自定义进度条布局
        View layout = activity.getLayoutInflater().inflate(R.layout.send_file_dialog, null);
        final RoundProgressBar mRoundProgressBar = (RoundProgressBar) layout.findViewById(R.id.roundProgressBar2);
        MyDialog mMyDialog = new MyDialog(activity,0, 0, layout,R.style.MyDialogOne);
        mMyDialog.setCancelable(true);
        mMyDialog.show();

        sendFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The link is checked only when the thread starts; with neither link up, nothing
                // is sent and the dialog stays until the user cancels it.
                if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
                    InputStream fin = null;

                    try {
                        fin = new FileInputStream(path);
                        // available on a freshly opened file stream gives its full remaining
                        // length, which is used as the progress maximum.
                        int totalLen = fin.available();
                        byte[] bytes = new byte[128];
                        int num = 0;
                        int sentLen = 0;
                        mRoundProgressBar.setMax(totalLen);
                        // Sends in chunks of 128 bytes, each flushed before the next. A 1000-byte
                        // file goes as seven full chunks and one of 104 bytes, with about 400 ms
                        // of pauses in all.
                        while ((num = fin.read(bytes)) > 0) {
                            sentLen += num;
                            // The output is chosen by the link type stored in settings, not by
                            // which link flag is set; a null stream silently skips the chunk while
                            // progress still advances.
                            if (getParam.getBleState()) {
                                if(ParmUtil.bleOs != null) {
                                    ParmUtil.bleOs.write(bytes, 0, num);
                                    ParmUtil.bleOs.flush();
                                }
                            } else {
                                if(ParmUtil.wifiOs != null) {
                                    ParmUtil.wifiOs.write(bytes, 0, num);
                                    ParmUtil.wifiOs.flush();
                                }
                            }

                            mRoundProgressBar.setProgress(sentLen);
                            // Pausing 50 ms between chunks paces the stream for the machine.
                            Thread.sleep(50);
                        }
                        fin.close();
                        mMyDialog.cancel();
                        // On success the thread drops its own reference, so onDestroy does not
                        // interrupt a thread that has already finished.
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
     * Handles the server reply to requestPltData. Code 100 either reports a missing file or
     * insufficient downloads, or goes on to build the cut. Code 107 reports expired login. Any
     * other code or a parse error only closes the loading dialog.
     */
    private void handleGetPltDataBackData(String backData) {
        if (backData != null) {
            try {
                JSONObject resultJson = JSONObject.parseObject(backData);
                int codeData = resultJson.getInteger("code");
                if (codeData == 100) {
                    String dataResult = resultJson.getString("data");
                    // These two exact reply strings are the only failure cases for code 100; any
                    // other data is taken to be the encrypted cut file.
                    if (dataResult.equals("{\"name\":\"getpltdata\",\"return\":\"file does not exist\"}")) {
                        if (proDialog != null && proDialog.isShowing()) {
                            proDialog.cancel();
                        }
                        getComm.showText(getString(R.string.error_model_unexit));
                    }else if (dataResult.equals("{\"name\":\"getpltdata\",\"return\":\"Insufficient Balance\"}")) {
                        if (proDialog != null && proDialog.isShowing()) {
                            proDialog.cancel();
                        }
                        getComm.showText(getString(R.string.error_insufficient_downloads));
                    }else {
                        // The count is decreased and history is saved before the file is built, so
                        // a later failure in building or sending still counts as a cut.
                        if (getParam.getUseVersionState()) {
                            usableNum--;
                            getParam.setUsable(String.valueOf(usableNum));
                        }
                        saveValueState();
                        // An edited outline is cut from its local file, and the server data is
                        // used only when no edit exists.
                        if (isModified) {
                            String testData = getParam.readToText(modifiedPath);
                            testData = AES.decrypt(testData);
                            handlerModifiedFilmData(testData);
                        } else {
                            handlerNormalFilmData(EasyAES.dencryptStringOld(dataResult));
                        }

                    }
                }else if (codeData == 107) {
                    if (proDialog != null && proDialog.isShowing()) {
                        proDialog.cancel();
                    }
                    getComm.showText(getString(R.string.login_info_expired));
                }else {
                    if (proDialog != null && proDialog.isShowing()) {
                        proDialog.cancel();
                    }
                }
            } catch (Exception e) {
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.cancel();
                }
            }
        }

    }

    /**
     * Builds file1 from an edited outline. It applies the X and Y mirror settings, the optional X
     * and Y exchange, and centring on the chosen sheet or the fixed offset. The offset is added
     * for -DA models. Success posts code 10; any other error shows the failure message.
     */
    private void handlerModifiedFilmData(String testData) {
        pltData = "";
        try {
            RedPltFileToPoint mRedPlt = new RedPltFileToPoint();
            mRedPlt.getCuttingString(testData);
            mRedPlt.setPointMinMax();

            // Mirroring happens before the exchange and centring, so centring works on the final
            // orientation.
            if (getParam.getXmirrorState()) {//开启X轴镜像
                mRedPlt.DataMirror(0, 1);
            }
            // For type model 3 the field isYmirror decides the Y mirror instead of the stored
            // Y-mirror setting.
            if (getParam.getTypeModel() == 3) {
                if (isYmirror) {
                    mRedPlt.DataMirror(1, 0);
                }
            } else {
                if (getParam.getYmirrorState()) {
                    mRedPlt.DataMirror(1, 0);
                }
            }

            // The lengths are read before ExChangeXY runs. With the exchange on, width is the X
            // length; with it off, width is the Y length and height the X length.
            long width  = 0;
            long height = 0;
            if (getParam.getExchangeOutState()) {//开启X、Y轴调换
                width = mRedPlt.getMaxXLenght();
                height = mRedPlt.getMaxYLenght();
                mRedPlt.ExChangeXY();
            }else {
                width = mRedPlt.getMaxYLenght();
                height = mRedPlt.getMaxXLenght();
            }

            //点位居中
            if (getParam.getCentertShowState()) {	//开启居中裁切
                int customWSize = 0,customLSize = 0;
                // Custom sheet sizes are in millimetres and become units by multiplying by 40,
                // with 800 taken off the length. For a 80 by 160 sheet, width is 3200 and length
                // 6400 - 800 = 5600. For big models the two are swapped.
                if (selectId == 7 || selectId == 8) {//自定义耗材
                    if (selectId == 7) {
                        if (!isBigSize) {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize"))) * 40;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")))*40-800;
                        }else {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")))*40-800;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize"))) * 40;
                        }
                    }else {
                        if (!isBigSize) {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize"))) * 40;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")))*40-800;
                        }else {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")))*40-800;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize"))) * 40;
                        }
                    }
                    mRedPlt.CustomOffsetCenter(width,height,customWSize,customLSize);
                }else {
                    mRedPlt.OffsetCenter(width,height,selectId,getParam.getExchangeOutState());
                }

            } else {
                // Without centring, the fixed offset is applied instead.
                mRedPlt.Offset3mm();
            }
            // The -DA test here uses the shown model name and applies whatever the type model.
            if (ParmUtil.modelShowName != null) {
                if (ParmUtil.modelShowName.lastIndexOf("-DA") != -1) {
                    //Y轴添加偏移量
                    mRedPlt.OffsetDA();
                }
            }
            pltData = mRedPlt.OutputNowPLTData();
            if (proDialog != null && proDialog.isShowing()) {
                proDialog.cancel();
            }
            // Any old file1 is deleted first so the new data starts from an empty file; the
            // handler then sends this file.
            String strFile = appPathstr + "/file1";
            File file = new File(strFile);
            if (file.exists()) { // 如果文件存在，删除它，所有数据从0开始
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(pltData.getBytes());
            out.close();
            Message message = new Message();
            message.what = 10;
            mHandler.sendMessage(message);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (proDialog != null && proDialog.isShowing()) {
                proDialog.cancel();
            }
            getComm.showText(getString(R.string.show_state50));
        }
    }

    /**
     * Builds file1 from the server's decrypted PLT text. It uses the same mirror, exchange and
     * centring steps as the edited path, adds an origin shift and a rebuild after the exchange, a
     * -DA offset, optional path sorting and optional obtuse-angle output.
     */
    private void handlerNormalFilmData(String dataStr) {
        pltData = "";

        try {
            // PLTFileHandle keeps its bounds in static fields, so GetPointMinMax must run right
            // after reading for iMinX and iMinY to describe this file.
            getPlt.ReadFiletoPoint(dataStr);
            getPlt.GetPointMinMax();
            getPlt.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);

            if (getParam.getXmirrorState()) {//开启X轴镜像
                getPlt.DataMirror(0, 1);
            }
            if (getParam.getTypeModel() == 3) {
                if (isYmirror) {
                    getPlt.DataMirror(1, 0);
                }
            } else {
                if (getParam.getYmirrorState()) {
                    getPlt.DataMirror(1, 0);
                }
            }
            long width  = 0;
            long height = 0;
            if (getParam.getExchangeOutState()) {//开启X、Y轴调换
                width = PLTFileHandle.MaxXLenght;
                height = PLTFileHandle.MaxYLenght;
                getPlt.ExChangeXY();
            }else {
                width = PLTFileHandle.MaxYLenght;
                height = PLTFileHandle.MaxXLenght;
            }
            // The points are written out and read back after the exchange, so centring works on
            // the exchanged data.
            getPlt.ReadFiletoPoint(getPlt.OutputMiddlePLTData());
            //点位居中
            if (getParam.getCentertShowState()) {	//开启居中裁切
                int customWSize = 0,customLSize = 0;
                if (selectId == 7 || selectId == 8) {//自定义耗材

                    if (selectId == 7) {
                        if (!isBigSize) {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize"))) * 40;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")))*40-800;
                        }else {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")))*40-800;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize"))) * 40;
                        }
                    }else {
                        if (!isBigSize) {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize"))) * 40;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")))*40-800;
                        }else {
                            customWSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")))*40-800;
                            customLSize = (Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize"))) * 40;
                        }
                    }


                    getPlt.CustomOffsetCenter(width,height,customWSize,customLSize);
                }else {
                    getPlt.OffsetCenter(width,height,selectId,getParam.getExchangeOutState());
                }
            } else {
                getPlt.Offset3mm();
            }

            // Unlike the edited path, this offset needs both -DA in the model name and type model
            // 4, and it takes the width computed above.
            if (modelName.lastIndexOf("-DA") != -1 && getParam.getTypeModel() == 4) {//DA偏心刀
                getPlt.OffsetDA(width);
            }

            if (getParam.getSortOutState()) {//开启链接优化
                getPlt.Sort();
            }
            // Angle processing runs when either setting is above 0.1, and a setting at or below
            // 0.1 is stored back as 0.0. For example, 0.5 and 0.05 become 20 and 0 units.
            if (getParam.getAgNum() > 0.1 || getParam.getCsNum() > 0.1) {
                if(getParam.getAgNum() <= 0.1){
                    getParam.setAgNum(0.0);
                }
                if(getParam.getCsNum() <= 0.1){
                    getParam.setCsNum(0.0);
                }
                double agDouble = (getParam.getAgNum()*40);
                double csDouble = (getParam.getCsNum()*40);
                int agNum = (int)agDouble, csNum = (int)csDouble;
                //直接输出钝角裁切图形
                pltData = getPlt.ProcAngleClosed(agNum, csNum);
            } else {
                //下面输出未做钝角裁切文件的程序
                pltData = getPlt.OutputNowPLTData(false);
            }

            if (proDialog != null && proDialog.isShowing()) {
                proDialog.cancel();
            }
            // Same output step as the edited path: file1 is replaced and code 10 starts sending.
            String strFile = appPathstr + "/file1";
            File file = new File(strFile);
            if (file.exists()) { // 如果文件存在，删除它，所有数据从0开始
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(pltData.getBytes());
            out.close();
            Message message = new Message();
            message.what = 10;
            mHandler.sendMessage(message);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (proDialog != null && proDialog.isShowing()) {
                proDialog.cancel();
            }
            getComm.showText(getString(R.string.show_state50));
        }
    }

    //获取文件的存储位置
    private String getLocalFilePath(String catName, String brandName, String modelName) {
        String filePath = "";
        String types = Base64Utils.encodeToString2(catName);
        if (types.contains("/")) {
            types = types.replace("/","_");
        }

        String names = Base64Utils.encodeToString2(brandName);
        if (names.contains("/")) {
            names = names.replace("/","_");
        }

        String title = Base64Utils.encodeToString2(modelName);
        if (title.contains("/")) {
            title = title.replace("/","_");
        }
        filePath = appPathstr+"/data/"+types+"/"+names+"/"+title;
        return filePath;
    }

    @Override
    public float getSizeInDp() {
        // Together with isBaseOnWidth returning false, the screen is designed on a 750 dp height.
        return 750;
    }


    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    /**
     * A status of -1, or no status manager at all, restarts the app from the splash screen; a
     * status of 1 reloads the language setting. Other values change nothing.
     */
    private void validateAppStatus() {
        if (AppStatusManager.getInstance()!=null) {
            int appStatus = AppStatusManager.getInstance().getAppStatus();
            if (appStatus == -1) {
                protectApp();
            } else if (appStatus == 1) {
                getParam.initLanguageState(this);
            }
        } else {
            protectApp();
        }
    }

    /**
     * Closes every tracked activity and starts the splash screen again.
     */
    private void protectApp(){
        AppManager.getAppManager().finishAllActivity();
        Intent intent = new Intent(this,SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Queued messages are removed before the threads are interrupted. A code 9 that an interrupted
     * delay thread still posts is then dropped by the handler, because isInpage is false and the
     * activity is finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        isInpage = false;
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(stateChangeReceiver);

        if (proDialog != null && proDialog.isShowing()) {
            proDialog.cancel();
            proDialog = null;
        }
        if (saveDataLocalThread != null) {
            saveDataLocalThread.interrupt();
            saveDataLocalThread = null;
        }
        if (setDelayTimeThread != null) {
            setDelayTimeThread.interrupt();
            setDelayTimeThread = null;
        }
        if (sendFileThread != null) {
            sendFileThread.interrupt();
            sendFileThread = null;
        }
    }

}
