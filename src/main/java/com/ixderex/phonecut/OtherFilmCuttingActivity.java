/*
 * Shows one cutting model and sends its cut file to a connected cutter over Bluetooth or Wi‑Fi.
 * The model appears as a server image or as a preview drawn from a PLT file. The user sets cutter
 * force, cut size, centring and auto‑frame options; each setting is stored through ParmUtil, and
 * force changes are also sent to the machine as "THCF…;" commands. A cut runs as a chain of
 * MyHandler messages: handleClickCutModel sends "GETVER;", and the "VER:" reply (message 6)
 * triggers requestPltData. The server reply (1009) is decrypted and reshaped by one of the two
 * film handlers, written to file1, and message 10 then streams that file to the machine. The
 * isSetOk and isRunning flags lock force, test and cut actions while a timed delay runs, and
 * message 9 releases that lock.
 */
package com.ixderex.phonecut;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * 其他膜切割页面
 */


public class OtherFilmCuttingActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener {

    private final String TAG = "ModelImage";
    private Context mContext;
    /**
     * Root of the app's private files directory, set in initParm; file1, statistics, history,
     * cut_time and modified_info are all written under it.
     */
    private String appPathstr, strDataLen;
    private CommonTool getComm;
    private LinearLayout LinearLayout_back;
    private Button bt_cut, bt_force_add, bt_force_less, bt_test;
    private ImageView ItemImage, iv_modified, ItemImage1, ItemImage2, ItemImage3, ItemImage4;
    private EditText ed_force;
    private CheckBox cb_cut_center, cb_size1, cb_size2, cb_size3, cb_size4, cb_size5, cb_size6, cb_size7, cb_size8, cb_auto_pad_past;
    private Bitmap bitmap;
    private Dialog proDialog;
    /**
     * PLT text built by the last film handler; it is written to file1 and then streamed to the
     * machine.
     */
    private String pltData;
    /**
     * Scratch list used by saveValueState to hold the trimmed history before it is copied back
     * into the shared list.
     */
    private List<String> ListTemp = new ArrayList<String>();
    private String brandName, catName, modelName, brandEnName, modelShowName, modifiedPath,packagePath;
    private int failNum = 0;
    /**
     * Server request helper. It is handed mHandler, so its replies come back as handler messages,
     * which MyHandler reads as 1009 or as one of 1020, 1022 and 1023.
     */
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private TextView tv_name, tv_show_y, tv_show_x, tv_show_time;
    private boolean isClickBack = false;
    /**
     * False while a force or test delay is pending. Force edits, the test button and the cut
     * button are ignored until message 9 sets it back to true.
     */
    private boolean isSetOk = true;
    /**
     * True while a delay thread is alive, so a second sendForceDelay call does not open another
     * loading dialog or start another thread.
     */
    private boolean isRunning = false;
    private boolean isCutSmall = true;
    /**
     * Replaced by a fresh instance in initParm; its getters and setters carry the stored force,
     * mode and option values that this screen reads.
     */
    private ParmUtil getParam = new ParmUtil();
    private Thread sendFileThread,saveDataLocalThread,setDelayTimeThread;
    /**
     * Created again in every onResume. The receiver thread, the delay thread, the film handlers
     * and the Bluetooth receiver all post through whatever instance this field holds at the time.
     */
    private MyHandler mHandler;
    /**
     * Shared PLT processor for the normal film path. Several of its results are read back through
     * static fields such as PLTFileHandle.iMinX and MaxXLenght.
     */
    private PLTFileHandle getPlt = new PLTFileHandle();
    private DrawModelPagePltView plt_view;
    /**
     * xSizeNum and ySizeNum are the model size in machine pulses, where 40 pulses make 1 mm.
     * selectId is the chosen size box: 1 to 6 are the fixed sizes, 7 and 8 are the custom sizes,
     * and 0 means none.
     */
    private int xSizeNum = 0, ySizeNum = 0, selectId = 0;
    /**
     * True when the model does not fit 4400 by 7600 pulses in its own orientation; the width and
     * length are then shown swapped and the larger size ranges apply.
     */
    private boolean isBigSize = false;
    private AlertDialog alertDialog;
    /**
     * Remaining-use count parsed from getParam.getUsable() when a cut is clicked; it is
     * decremented after each successful PLT download while the version state is on.
     */
    private int usableNum = 0;
    /**
     * Rotation value entered in the peep dialog. The film handlers apply it only when it is above
     * 0, then reset it to 0.0, so it affects a single cut.
     */
    private Double rotateNum = 0.0;
    private boolean isCanSend = false;
    /**
     * The input dialog that is open now. The force dialog and the peep dialog both use this field,
     * so their button handlers dismiss whichever was created last.
     */
    private AlertDialog tempDialog;
    private ServerReturnErrorUtil showError;
    private Button bt_peep_parm;
    /**
     * isInpage gates the handler, so link and machine news that arrive while the screen is stopped
     * are dropped. isModified is true when an edited copy of this model is listed in the modified
     * info.
     */
    private boolean isInpage = true,isModified = false;

    /**
     * Throttles the cut button. After "GETVER;" is sent, further clicks only show a notice until
     * the 5000 ms run ends.
     */
    private ClickSleep mClickSleep = new ClickSleep();

    /**
     * Centring corrections in pulses, computed by getActualOffsetNum and passed to
     * CustomOffset4RoundedRectangleCenter in the auto-frame path. A call that finds no outer
     * contour leaves them at their previous values.
     */
    private int need_offset_x = 0, need_offset_y = 0;

    /**
     * Static nested handler holding only a weak reference, so messages still queued do not keep a
     * destroyed activity alive. Codes 0, 1, 3 and 6 are link and machine events, 9 ends a delay,
     * 10 starts the file transfer, 1009 is the PLT server reply, and 1020, 1022 and 1023 are
     * request failures.
     */
    private static class MyHandler extends Handler {
        private String backData;
        private WeakReference<OtherFilmCuttingActivity> mWeakReference;

        public MyHandler(OtherFilmCuttingActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The referent can be cleared at any moment, so the activity is read once into a local
            // variable and checked again before use.
            if (mWeakReference.get() == null) {
                return;
            }
            OtherFilmCuttingActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            // Link and machine news (codes below 9) that reach a stopped screen are discarded, not
            // queued. The end of a delay, the cut file and the server's replies are still handled
            // unless the screen is finishing, so a screen left for a moment does not come back
            // locked.
            if (!activity.isInpage && (msg.what < 9 || activity.isFinishing())) {
                return;
            }
            switch (msg.what) {
                // Bluetooth ACL disconnect, posted by stateChangeReceiver; it clears the shared
                // flag that every send path checks.
                case 0://断开连接
                    ParmUtil.isConnectBle = false;
                    activity.getComm.showText(activity.getString(R.string.tip_ble_close));
                    break;
                case 1://连接成功
                    ParmUtil.isConnectBle = true;
                    activity.getComm.showText(activity.getString(R.string.tip_ble_connected));
                    break;
                // Posted by handleMachineData when the machine sends "BREAK;"; it marks the Wi‑Fi
                // link as down.
                case 3:
                    ParmUtil.isConnectWifi = false;
                    activity.getComm.showText(activity.getString(R.string.tip_wifi_close));
                    break;
                // Raw text from the machine, passed to handleMachineData on the main thread so it
                // can update the force field.
                case 6:
                    backData = (String) msg.obj;
                    if (backData != null) {
                        activity.handleMachineData(backData);
                    }
                    break;
                // End of a force or test delay. The thread reference is dropped, the loading
                // dialog closed, and both lock flags released so that controls work again.
                case 9:
                    if (activity.setDelayTimeThread != null) {
                        activity.setDelayTimeThread.interrupt();
                        activity.setDelayTimeThread = null;
                    }
                    if (null != activity.proDialog && activity.proDialog.isShowing()) {
                        activity.proDialog.dismiss();
                    }
                    activity.isSetOk = true;
                    activity.isRunning = false;
                    break;
                // file1 has just been written by a film handler; streaming starts from the same
                // path that was written.
                case 10:
                    activity.sendFileToMachine(activity.appPathstr + "/file1",activity);
                    break;
                // PLT download reply from the server; it is parsed by handleGetPltDataBackData.
                case 1009:
                    backData = (String) msg.obj;
                    if (backData != null) {
                        activity.handleGetPltDataBackData(backData);
                    }
                    break;
                // The three failure codes close the PLT loading dialog so the screen does not stay
                // blocked, and each shows its own message.
                case 1020:
                    if (null != activity.proDialog && activity.proDialog.isShowing()) {
                        activity.proDialog.dismiss();
                    }
                    activity.getComm.showText(activity.getString(R.string.response_timeout));
                    break;
                case 1022:
                    if (null != activity.proDialog && activity.proDialog.isShowing()) {
                        activity.proDialog.dismiss();
                    }
                    activity.getComm.showText(activity.getString(R.string.error_networt));
                    break;
                case 1023:
                    if (null != activity.proDialog && activity.proDialog.isShowing()) {
                        activity.proDialog.dismiss();
                    }
                    activity.getComm.showText(activity.getString(R.string.error_connt_server));
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: validateAppStatus may send the user to the splash screen, and initParm
        // must set getComm, appPathstr and mContext before the view and force setup use them.
        // selectCBox needs the views from initView, and showPng needs catName, brandName and
        // modelName, which setForceState copies from ParmUtil.
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //窗口新建时，键盘不会自动弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //设置界面一直常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppManager.getAppManager().addActivity(this);
        validateAppStatus();
        setContentView(R.layout.activity_other_cutting);
        initParm();
        initView();
        selectCBox();
        setForceState();
        registerBoradcastReceiver();
        showPng();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // The requested value is ignored, so any call locks the screen to portrait.
        super.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes this screen directly and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh handler is made on each return to the screen. It is handed to the receiver
        // thread only while a link is up; otherwise that thread keeps whatever handler it had.
        mHandler = new MyHandler(OtherFilmCuttingActivity.this);
        isInpage=true;
        if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
            ReceiverDevicesThread.getInstance().setHandler(mHandler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on MyHandler drops link and machine messages until the next onResume.
        isInpage=false;
    }

    private void showInputForceDialog(View view) {
        // Force entry dialog. The OK button copies a non-empty value into ed_force and sends it
        // through sendEditTextForce; an empty entry only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.input_force_dialog, null);
        builder.setView(dialogView);
        TextView tv_title = dialogView.findViewById(R.id.tv_title);
        EditText ed_in_force = dialogView.findViewById(R.id.ed_in_force);
        Button bt_cancel = dialogView.findViewById(R.id.bt_cancel);
        Button bt_ok = dialogView.findViewById(R.id.bt_ok);
        tv_title.setText(getString(R.string.force));
        ed_in_force.setInputType(InputType.TYPE_CLASS_NUMBER);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
            }
        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                hideInput();
                String input_force = ed_in_force.getText().toString().trim();
                if (null != input_force && input_force.length() > 0) {
                    ed_force.setText(input_force);
                    sendEditTextForce(input_force);
                }
            }
        });
        tempDialog = builder.create();
        tempDialog.setView(dialogView, 0, 0, 0, 0);
        ed_in_force.setFocusable(true);
        ed_in_force.setFocusableInTouchMode(true);
        ed_in_force.requestFocus();

        // The soft keyboard is requested 200 ms later, when the dialog window exists and the field
        // can take focus. The timer cancels itself after one run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ed_in_force.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(ed_in_force, 0);
                timer.cancel();
            }
        }, 200);

        tempDialog.show();
    }

    private void showInputPeepParmDialog(View v) {
        // Rotation entry dialog that accepts decimals. A positive value highlights bt_peep_parm.
        // Cancel or unparsable text sets rotateNum to 0.0 and restores the normal background. For
        // example, "2.5" stores 2.5 and highlights the button, while "-1" is stored but leaves the
        // button plain, and the film handlers then skip rotation because they require a value
        // above 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.input_force_dialog, null);
        builder.setView(dialogView);
        TextView tv_title = dialogView.findViewById(R.id.tv_title);
        EditText ed_in_force = dialogView.findViewById(R.id.ed_in_force);
        Button bt_cancel = dialogView.findViewById(R.id.bt_cancel);
        Button bt_ok = dialogView.findViewById(R.id.bt_ok);
        tv_title.setText(getString(R.string.peep_parm_tip));
        ed_in_force.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                rotateNum = 0.0;
                bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
            }
        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDialog.dismiss();
                hideInput();
                String input_str = ed_in_force.getText().toString().trim();
                try {
                    rotateNum = Double.parseDouble(input_str);
                    if (rotateNum>0){
                        bt_peep_parm.setBackground(getDrawable(R.drawable.btn_inputed_style));
                    }else {
                        bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
                    }
                } catch (Exception e) {
                    rotateNum = 0.0;
                    bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
                }
            }
        });
        tempDialog = builder.create();
        tempDialog.setView(dialogView, 0, 0, 0, 0);
        ed_in_force.setFocusable(true);
        ed_in_force.setFocusableInTouchMode(true);
        ed_in_force.requestFocus();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ed_in_force.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(ed_in_force, 0);
                timer.cancel();
            }
        }, 200);
        tempDialog.show();
    }

    protected void hideInput() {
        // peekDecorView returns null if the window has no decor yet; the hide call is skipped in
        // that case.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v =getWindow().peekDecorView();
        if (null != v) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    /**
     * Records the current model in the cut statistics, then mirrors the three lists to files.
     * History and product entries have the form "name<brand>", or "name<brand enBrand>" when the
     * English brand differs: with modelShowName "X1", brandName "B" and brandEnName "E", the entry
     * is "X1<B E>". Nothing is added when brandEnName is null, but all three files are still
     * rewritten or deleted to match the lists.
     */
    private void saveValueState() {
        if (null != brandEnName) {
            if (!brandEnName.equals(brandName)) {
                getParam.getCutHistoryRecode().add(modelShowName + "<" + brandName + " " + brandEnName + ">");
            } else {
                getParam.getCutHistoryRecode().add(modelShowName + "<" + brandName + ">");
            }
            ListTemp.clear();
            // The history list is run through getComm.removeListLast, and the shared list is then
            // replaced by the result.
            ListTemp = getComm.removeListLast(getParam.getCutHistoryRecode());
            getParam.getCutHistoryRecode().clear();
            getParam.getCutHistoryRecode().addAll(ListTemp);
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0, hence the +1. The fields are not zero-padded, so the
            // format is year-month-day with one- or two-digit parts.
            String data_value = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
            getParam.getCutTime().add(data_value);
            if (!brandEnName.equals(brandName)) {
                getParam.getCutProduct().add(modelShowName + "<" + brandName + " " + brandEnName + ">");
            } else {
                getParam.getCutProduct().add(modelShowName + "<" + brandName + ">");
            }
            // The time and product lists are read as parallel entries. If their sizes ever differ,
            // both are cleared rather than left misaligned.
            if (getParam.getCutProduct() != null && getParam.getCutTime() != null
                    && getParam.getCutTime().size() != getParam.getCutProduct().size()) {
                getParam.getCutTime().clear();
                getParam.getCutProduct().clear();
            }
        }
        if (getParam.getCutProduct() != null && getParam.getCutProduct().size() > 0) {
            FileOutputStream outputStream;
            try {
                // FileOutputStream overwrites the previous file, and each entry is written on its
                // own CRLF-terminated line. An empty list deletes the file instead.
                File file = new File(appPathstr, "statistics");
                outputStream = new FileOutputStream(file);
                OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8");
                for (int i = 0; i < getParam.getCutProduct().size(); i++) {
                    out.write(getParam.getCutProduct().get(i));
                    out.write("\r\n");
                }
                out.flush();
                out.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "statistics");
        }
        if (getParam.getCutHistoryRecode() != null && getParam.getCutHistoryRecode().size() > 0) {
            FileOutputStream outputStream;
            try {
                File file = new File(appPathstr, "history");
                outputStream = new FileOutputStream(file);
                OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8");
                for (int i = 0; i < getParam.getCutHistoryRecode().size(); i++) {
                    out.write(getParam.getCutHistoryRecode().get(i));
                    out.write("\r\n");
                }
                out.flush();
                out.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "history");
        }
        if (getParam.getCutTime() != null && getParam.getCutTime().size() > 0) {
            FileOutputStream outputStream;
            try {
                File file = new File(appPathstr, "cut_time");
                outputStream = new FileOutputStream(file);
                OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8");
                for (int i = 0; i < getParam.getCutTime().size(); i++) {
                    out.write(getParam.getCutTime().get(i));
                    out.write("\r\n");
                }
                out.flush();
                out.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "cut_time");
        }
    }

    private void registerBoradcastReceiver() {
        // Bluetooth ACL connect and disconnect broadcasts are turned into handler messages 1 and
        // 0. The receiver is unregistered in onDestroy.
        IntentFilter stateChangeFilter = new IntentFilter();
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(stateChangeReceiver, stateChangeFilter);
    }

    @Override
    public boolean isBaseOnWidth() {
        // For the AutoSize CustomAdapt interface this means the layout scales by screen height,
        // against the 750 dp design size returned below.
        return false;
    }

    @Override
    public float getSizeInDp() {
        return 750;
    }

    /**
     * With no link, the field is reset to "0" and the user is told which link is down, chosen by
     * getBleState. With a link and no delay running, the value is stored under the force slot for
     * the current mode: modes 1 and 4 use A, 2 uses B and 3 uses C. It is then sent and persisted;
     * for example, "120" in mode 2 sends "THCF120;" and saves it under b_force. Any connected call
     * also starts the 1.8 s lock.
     */
    private void sendEditTextForce(String strForce) {
        if (!ParmUtil.isConnectBle && !ParmUtil.isConnectWifi) {
            ed_force.setText("0");
            ed_force.setSelection(ed_force.length());
            if (getParam.getBleState()) {
                getComm.showText(getString(R.string.tip_ble_disconnect));
            } else {
                getComm.showText(getString(R.string.tip_wifi_disconnect));
            }
        } else {
            if (isSetOk) {
                if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                    getParam.setForceA(String.valueOf(strForce));
                    ed_force.setText(getParam.getForceA());
                    ed_force.setSelection(ed_force.length());
                    String cmd = "THCF" + getParam.getForceA() + ";";
                    getComm.sendCmd(cmd);
                    getParam.setSharedPreferences(mContext, "a_force", getParam.getForceA());
                } else if (getParam.getTypeModel() == 2) {
                    getParam.setForceB(String.valueOf(strForce));
                    ed_force.setText(getParam.getForceB());
                    ed_force.setSelection(ed_force.length());
                    String cmd = "THCF" + getParam.getForceB() + ";";
                    getComm.sendCmd(cmd);
                    getParam.setSharedPreferences(mContext, "b_force", getParam.getForceB());
                } else if (getParam.getTypeModel() == 3) {
                    getParam.setForceC(String.valueOf(strForce));
                    ed_force.setText(getParam.getForceC());
                    ed_force.setSelection(ed_force.length());
                    String cmd = "THCF" + getParam.getForceC() + ";";
                    getComm.sendCmd(cmd);
                    getParam.setSharedPreferences(mContext, "c_force", getParam.getForceC());
                }
            }
            sendForceDelay(false);
        }
    }

    /**
     * Reads the model size in pulses (40 per mm) and shows it in mm. For example, X "4000" shows
     * "100 mm". A model within 4400 by 7600 keeps its axes; otherwise isBigSize is set and the
     * labels are swapped. If parsing throws, the size fields keep their earlier values (0 at
     * first) and are shown with String.valueOf instead of the two-decimal format.
     */
    private void selectCBox() {
        try {
            xSizeNum = Integer.parseInt(ParmUtil.modelSizeX);
            ySizeNum = Integer.parseInt(ParmUtil.modelSizeY);
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            String y_mm = nf.format((float) ySizeNum / 40);
            nf.setMaximumFractionDigits(2);
            String x_mm = nf.format((float) xSizeNum / 40);
            if (xSizeNum < 4401) {
                if (ySizeNum < 7601) {
                    isBigSize = false;
                    tv_show_x.setText(x_mm + " mm");
                    tv_show_y.setText(y_mm + " mm");
                } else {
                    isBigSize = true;
                    tv_show_x.setText(y_mm + " mm");
                    tv_show_y.setText(x_mm + " mm");
                }
            } else {
                isBigSize = true;
                tv_show_x.setText(y_mm + " mm");
                tv_show_y.setText(x_mm + " mm");
            }
        } catch (Exception e) {
            String y_mm = String.valueOf((float) ySizeNum / 40);
            String x_mm = String.valueOf((float) xSizeNum / 40);
            tv_show_x.setText("0 mm");
            tv_show_y.setText("0 mm");
            if (xSizeNum < 4401) {//x
                if (ySizeNum < 7601) {
                    isBigSize = false;
                    tv_show_x.setText(x_mm + " mm");
                    tv_show_y.setText(y_mm + " mm");
                } else {
                    isBigSize = true;
                    tv_show_x.setText(y_mm + " mm");
                    tv_show_y.setText(x_mm + " mm");
                }
            } else {
                isBigSize = true;
                tv_show_x.setText(y_mm + " mm");
                tv_show_y.setText(x_mm + " mm");
            }
        }
        // Picks the default size box. Small models get 1 when X is below 3840 and Y below 7040,
        // and 2 otherwise; for example, X 3000 and Y 5000 give 1, and X exactly 3840 gives 2.
        // Large models get 3 to 6 by X range with a Y limit for each range; for example, X 10000
        // and Y 7000 give 4. A large model outside every range leaves 0, and no box is checked.
        selectId = 0;
        if (isBigSize) {
            if (xSizeNum < 9201 && ySizeNum < 7321) {
                selectId = 3;
            } else if (9200 < xSizeNum && xSizeNum < 11201 && ySizeNum < 7521) {
                selectId = 4;
            } else if (11200 < xSizeNum && xSizeNum < 12601 && ySizeNum < 9321) {
                selectId = 5;
            } else if (12600 < xSizeNum && xSizeNum < 16001 && ySizeNum < 11121) {
                selectId = 6;
            }
        } else {
            if (3840 > xSizeNum && 7040 > ySizeNum) {
                selectId = 1;
            } else if (3840 < xSizeNum && xSizeNum < 4241) {
                selectId = 2;
            } else {
                selectId = 2;
            }
        }
        initCbSize(selectId);
        if (getParam.getCentertShowState()) {
            cb_cut_center.setChecked(true);
        } else {
            cb_cut_center.setChecked(false);
        }
    }

    /**
     * Makes the size boxes behave as a radio group: all eight are cleared, then only the one
     * matching id is checked. An id of 0, or above 8, leaves all of them unchecked.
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

    private void setForceState() {
        try {
            // ParmUtil.modelTime holds an epoch time in milliseconds. If it is missing or not a
            // number, the update-time label is simply left unchanged.
            long time_value = Long.parseLong(ParmUtil.modelTime);
            tv_show_time.setText(getString(R.string.update_time) + DateUtil.getDateToString(time_value, "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception e) {
        }
        if (null != ParmUtil.modelShowName) tv_name.setText(ParmUtil.modelShowName);
        modelShowName = ParmUtil.modelShowName;
        catName = ParmUtil.catName;
        brandName = ParmUtil.brandName;
        brandEnName = ParmUtil.brandEnName;
        modelName = ParmUtil.modelName;
        // Without category, brand and model names the server request cannot be built, so the
        // screen returns to the splash activity.
        if (null == catName || null == brandName || null == modelName) {
            startActivity(new Intent(OtherFilmCuttingActivity.this, SplashActivity.class));
            finish();
        }
        if (!ParmUtil.isConnectBle && !ParmUtil.isConnectWifi) {
            ed_force.setText("0");
            ed_force.setSelection(ed_force.length());
        } else {
            // Shows the stored force for the current mode. A force command is sent only when no
            // mode was recorded before (typePreModel 0) or the mode has changed since the last
            // send. Unknown modes fall back to force A and are stored as mode 1.
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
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
            // When the mode is unchanged, "GETVF;" asks the machine for its current values
            // instead, and replies containing V, F and ';' are parsed in handleMachineData.
            // Otherwise the new mode is remembered and the screen locks briefly while the force
            // command takes effect.
            if (getParam.getTypePreModel() != 0 && getParam.getTypePreModel() == getParam.getTypeModel()) {
                getComm.sendCmd("GETVF;");
            } else {
                getParam.setTypePreModel(getParam.getTypeModel());
                sendForceDelay(false);
            }
        }
    }

    /**
     * Binds the views and click handlers. ed_force has no input type, so a tap opens the force
     * dialog rather than the keyboard. Size boxes 7 and 8 get listeners only when custom sizes
     * exist, and the four corner images follow the auto-frame setting.
     */
    private void initView() {
        ed_force = (EditText) findViewById(R.id.ed_force);
        cb_cut_center = (CheckBox) findViewById(R.id.cb_cut_center);
        cb_auto_pad_past = (CheckBox) findViewById(R.id.cb_auto_pad_past);
        cb_size1 = (CheckBox) findViewById(R.id.cb_size1);
        cb_size2 = (CheckBox) findViewById(R.id.cb_size2);
        cb_size3 = (CheckBox) findViewById(R.id.cb_size3);
        cb_size4 = (CheckBox) findViewById(R.id.cb_size4);
        cb_size5 = (CheckBox) findViewById(R.id.cb_size5);
        cb_size6 = (CheckBox) findViewById(R.id.cb_size6);
        cb_size7 = (CheckBox) findViewById(R.id.cb_size7);
        cb_size8 = (CheckBox) findViewById(R.id.cb_size8);
        tv_name = (TextView) findViewById(R.id.tv_model);
        tv_show_y = (TextView) findViewById(R.id.tv_show_y);
        tv_show_x = (TextView) findViewById(R.id.tv_show_x);
        tv_show_time = (TextView) findViewById(R.id.tv_show_time);
        LinearLayout_back = (LinearLayout) findViewById(R.id.layout_back);
        bt_cut = (Button) findViewById(R.id.bt_cut);
        bt_force_add = (Button) findViewById(R.id.bt_force_add);
        bt_force_less = (Button) findViewById(R.id.bt_force_less);
        bt_test = (Button) findViewById(R.id.bt_test);
        ItemImage = (ImageView) findViewById(R.id.ItemImage);
        ItemImage1 = (ImageView) findViewById(R.id.ItemImage1);
        ItemImage2 = (ImageView) findViewById(R.id.ItemImage2);
        ItemImage3 = (ImageView) findViewById(R.id.ItemImage3);
        ItemImage4 = (ImageView) findViewById(R.id.ItemImage4);
        bt_peep_parm = (Button) findViewById(R.id.bt_peep_parm);
        plt_view = (DrawModelPagePltView) findViewById(R.id.plt_view);
        iv_modified = findViewById(R.id.iv_modified);
        iv_modified.setOnClickListener(this);
        bt_peep_parm.setOnClickListener(this);
        ed_force.setOnClickListener(this);
        ed_force.setInputType(InputType.TYPE_NULL);
        LinearLayout_back.setOnClickListener(this);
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
        cb_auto_pad_past.setOnClickListener(this);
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
        // Each custom size is a map whose "wSize" and "lSize" are shown in mm. One entry enables
        // only box 7; two or more enable boxes 7 and 8 with the first two entries.
        if (null != ParmUtil.customSizeMapList && ParmUtil.customSizeMapList.size() > 0) {
            if (ParmUtil.customSizeMapList.size() == 1) {
                cb_size7.setOnClickListener(this);
                cb_size7.setVisibility(View.VISIBLE);
                cb_size7.setEnabled(true);
                cb_size7.setTextColor(Color.parseColor("#4097dc"));
                cb_size7.setText("W:" + ParmUtil.customSizeMapList.get(0).get("wSize")
                        + " L:" + ParmUtil.customSizeMapList.get(0).get("lSize") + " mm");
            } else {
                cb_size7.setOnClickListener(this);
                cb_size8.setOnClickListener(this);
                cb_size7.setEnabled(true);
                cb_size8.setEnabled(true);
                cb_size7.setVisibility(View.VISIBLE);
                cb_size8.setVisibility(View.VISIBLE);
                cb_size7.setTextColor(Color.parseColor("#4097dc"));
                cb_size8.setTextColor(Color.parseColor("#4097dc"));
                cb_size7.setText("W:" + ParmUtil.customSizeMapList.get(0).get("wSize")
                        + " L:" + ParmUtil.customSizeMapList.get(0).get("lSize") + " mm");
                cb_size8.setText("W:" + ParmUtil.customSizeMapList.get(1).get("wSize")
                        + " L:" + ParmUtil.customSizeMapList.get(1).get("lSize") + " mm");
            }
        } else {
            cb_size7.setEnabled(false);
            cb_size8.setEnabled(false);
            cb_size7.setVisibility(View.GONE);
            cb_size8.setVisibility(View.GONE);
        }
    }

    private void initParm() {
        // getFilesDir gives the app's private directory, which is used for every file this screen
        // reads and writes.
        appPathstr = getFilesDir().toString();
        CrashHandler.getInstance().init(getApplicationContext(), this);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        getComm = new CommonTool(this);
        // getParam is re-created here, so anything read from it before this line came from the
        // field initializer's instance.
        getParam = new ParmUtil();
        mContext = getApplicationContext();
        showError = new ServerReturnErrorUtil(this);
    }

    //连接状态改变的广播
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

    @Override
    public void onClick(View v) {
        // Single click router for every view registered in initView.
        int id = v.getId();
        switch (id) {
            case R.id.ed_force:
                showInputForceDialog(v);
                break;
            case R.id.bt_peep_parm:
                showInputPeepParmDialog(v);
                break;
            // The test command is sent only when connected and not locked. It locks for 3 s
            // instead of the usual 1.8 s.
            case R.id.bt_test:
                if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
                    if (isSetOk) {
                        getComm.sendCmd("THCT;");
                        isSetOk = false;
                        sendForceDelay(true);
                    }
                }
                break;
            case R.id.bt_cut:
                handleClickCutModel();
                break;
            case R.id.layout_back:
                finish();
                break;
            // Toggles centred cutting. The stored "center_cut" value is "1" when centring is
            // switched off and "0" when it is switched on.
            case R.id.cb_cut_center:
                if (getParam.getCentertShowState()) {
                    getParam.setSharedPreferences(mContext, "center_cut", "1");
                    cb_cut_center.setChecked(false);
                    getParam.setCentertShowState(false);
                } else {
                    cb_cut_center.setChecked(true);
                    getParam.setSharedPreferences(mContext, "center_cut", "0");
                    getParam.setCentertShowState(true);
                }
                break;
            // Force steps are ignored without a link; changeForce itself also checks the lock.
            case R.id.bt_force_add:
                if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
                    changeForce(true);
                }
                break;
            case R.id.bt_force_less:
                if (ParmUtil.isConnectBle || ParmUtil.isConnectWifi) {
                    changeForce(false);
                }
                break;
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
            // Toggles the automatic frame option, stored as "1" for on and "0" for off under
            // "open_auto"; the four corner images are shown only while it is on.
            case R.id.cb_auto_pad_past:
                if (getParam.getAutoCutCircleState()) {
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
            // Without an edited copy, the PLT editor opens directly. With one, the user first
            // chooses between editing it and discarding it. Transitions are turned off on both
            // sides and this screen closes.
            case R.id.iv_modified:
                if (isModified){
                    showModifiedDialog();
                }else {
                    overridePendingTransition(0, 0);
                    Intent intent = new Intent(OtherFilmCuttingActivity.this, PltEditActivity.class);
                    intent.putExtra("IS_BACK_MAIN_POSITION",0);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
                break;
        }
    }

    /**
     * The positive button opens the editor. The negative button discards the edited copy: it
     * deletes the file and its list entry, then recomputes the default size and the preview from
     * the original model.
     */
    private void showModifiedDialog() {
        final CustomModifiedDialog dialog = new CustomModifiedDialog(this);
        dialog.setOnClickBottomListener(new CustomModifiedDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                overridePendingTransition(0, 0);
                Intent intent = new Intent(OtherFilmCuttingActivity.this, PltEditActivity.class);
                intent.putExtra("IS_BACK_MAIN_POSITION",0);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                isModified=false;
                ItemImage.setVisibility(View.VISIBLE);
                plt_view.setVisibility(View.GONE);
                deleteFileInfoLocal(modifiedPath);
                selectCBox();
                showPng();
            }
        }).show();
    }

    /**
     * Deletes the file at path if it exists and removes the first matching entry from the
     * modified-info list. It then rewrites modified_info as one CRLF-terminated line per remaining
     * entry, or deletes that file when the list is empty.
     */
    private void deleteFileInfoLocal(String path){
        File file = new File(path);
        if (file.exists()){
            file.delete();
        }
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0 && path!=null) {
            for (int i=0;i<getParam.getModifiedProductInfo().size();i++){
                if (path.equals(getParam.getModifiedProductInfo().get(i))){
                    getParam.getModifiedProductInfo().remove(i);
                    break;
                }
            }
        }
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0) {
            FileOutputStream outputStream;
            try {
                File file1 = new File(appPathstr, "modified_info");
                outputStream = new FileOutputStream(file1);
                OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8");
                for (int i = 0; i < getParam.getModifiedProductInfo().size(); i++) {
                    out.write(getParam.getModifiedProductInfo().get(i));
                    out.write("\r\n");
                }
                out.flush();
                out.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getParam.deleteFile(appPathstr, "modified_info");
        }
    }

    /**
     * Moves the current mode's force by 10, in the same A, B or C slots as sendEditTextForce, then
     * sends and persists it. Raising happens only below 1000 and lowering only above 10, so 995
     * becomes 1005, 1000 stays 1000, 15 becomes 5 and 10 stays 10. The lock is requested even when
     * the step was skipped.
     */
    private void changeForce(boolean isAdd) {
        if (isSetOk) {
            int add_value = 10;
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                int temp = Integer.parseInt(getParam.getForceA());
                if (isAdd) {
                    if (temp < 1000) {
                        temp += add_value;
                    }
                } else {
                    if (temp > 10) {
                        temp -= add_value;
                    }
                }
                getParam.setForceA(String.valueOf(temp));
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                String cmd = "THCF" + getParam.getForceA() + ";";
                getComm.sendCmd(cmd);
                getParam.setSharedPreferences(mContext, "a_force", getParam.getForceA());
            } else if (getParam.getTypeModel() == 2) {
                int temp = Integer.parseInt(getParam.getForceB());
                if (isAdd) {
                    if (temp < 1000) {
                        temp += add_value;
                    }
                } else {
                    if (temp > 10) {
                        temp -= add_value;
                    }
                }
                getParam.setForceB(String.valueOf(temp));
                ed_force.setText(getParam.getForceB());
                ed_force.setSelection(ed_force.length());
                String cmd = "THCF" + getParam.getForceB() + ";";
                getComm.sendCmd(cmd);
                getParam.setSharedPreferences(mContext, "b_force", getParam.getForceB());
            } else if (getParam.getTypeModel() == 3) {
                int temp = Integer.parseInt(getParam.getForceC());
                if (isAdd) {
                    if (temp < 1000) {
                        temp += add_value;
                    }
                } else {
                    if (temp > 10) {
                        temp -= add_value;
                    }
                }
                getParam.setForceC(String.valueOf(temp));
                ed_force.setText(getParam.getForceC());
                ed_force.setSelection(ed_force.length());
                String cmd = "THCF" + getParam.getForceC() + ";";
                getComm.sendCmd(cmd);
                getParam.setSharedPreferences(mContext, "c_force", getParam.getForceC());
            }
        }
        sendForceDelay(false);
    }

    /**
     * Locks force, test and cut actions while connected. Only the first call starts a loading
     * dialog and a thread that sleeps 3000 ms for a test or 1800 ms otherwise, then posts 9 to
     * unlock. A call while a delay runs only keeps the lock, and without a link nothing changes.
     */
    private void sendForceDelay(boolean isReverse) {
        if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
            isSetOk = false;
            if (!isRunning) {
                proDialog = LoadingDialog.getLoadingDialog(this, "......", false);
                proDialog.show();
                isRunning = true;
                setDelayTimeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isReverse) {
                                Thread.sleep(3000);
                            } else {
                                Thread.sleep(1800);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // An interrupt also ends the sleep early and still posts 9. After
                        // onDestroy, MyHandler ignores that message because the activity is
                        // finishing.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 9;
                        mHandler.sendMessage(msg);
                    }
                });
                setDelayTimeThread.start();
            }
        }
    }

    /**
     * The cut button works only when no delay is pending. Without a link it shows the connect
     * dialog. With a matched machine it warns when 1 to 10 uses remain, then asks for the machine
     * version; the reply continues the cut in handleMachineData. An unmatched machine only gets a
     * notice.
     */
    private void handleClickCutModel() {
        if (isSetOk) {
            if (!ParmUtil.isConnectWifi && !ParmUtil.isConnectBle) {
                if (getParam.getBleState()) {
                    getComm.showText(getString(R.string.tip_ble_disconnect));
                } else {
                    getComm.showText(getString(R.string.tip_wifi_disconnect));
                }
                getComm.showConnDeviceDialog(getParam.getBleState());
            } else if (ParmUtil.isNowMatchUser) {
                // A missing or non-numeric usable count is ignored here; usableNum then keeps its
                // earlier value.
                try {
                    usableNum = Integer.parseInt(getParam.getUsable());
                    if (getParam.getUseVersionState()) {
                        if (usableNum < 11 && usableNum > 0) {
                            getComm.showText(getString(R.string.show_state78) + String.valueOf(usableNum) + getString(R.string.show_state46));
                        }
                    }
                } catch (Exception e) {
                }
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
            Log.e("Force set", "setting...");
        }
    }

    /**
     * Each check runs independently, so one reply can match several branches. "BREAK;" posts 3.
     * "VER:" clears the cut flag and starts the PLT download. Text with V, F and ';' updates the
     * force. FAIL and OK report results.
     */
    private void handleMachineData(String backData) {
        if (backData.equals("BREAK;")) {
            Message mes = new Message();
            mes.what = 3;
            mHandler.sendMessage(mes);
        }
        if (backData.indexOf("VER:") != -1) {
            getParam.setIsCutSuccess(false);
            requestPltData();
        }
        // Speed is read from after the first V up to the first ';', and force from after the first
        // F up to the last character. For example, "V30;F120;" gives speed "30" and force "120",
        // which then fill the slot for the current mode.
        if (backData.indexOf("V") != -1 && backData.indexOf("F") != -1 && backData.indexOf(";") != -1) {
            String str_data1 = backData;
            String strSpeed = str_data1.substring(str_data1.indexOf("V") + 1, str_data1.indexOf(";"));
            String strForce = str_data1.substring(str_data1.indexOf("F") + 1, str_data1.length() - 1);
            ParmUtil.nowForce = strForce;
            ParmUtil.nowSpeed = strSpeed;
            if (getParam.getTypeModel() == 1 || getParam.getTypeModel() == 4) {
                getParam.setForceA(strForce);
                ed_force.setText(getParam.getForceA());
                ed_force.setSelection(ed_force.length());
                getParam.setSharedPreferences(mContext, "a_force", getParam.getForceA());
            } else if (getParam.getTypeModel() == 2) {
                getParam.setForceB(strForce);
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
        if (backData.equals("FAIL;") || backData.indexOf("FAIL") != -1) {
            getParam.setIsCutSuccess(true);
            getComm.showText(getString(R.string.show_state50));
        }
        // The first OK after a "VER:" reply finds the flag false, sets it, and shows state 52.
        // Later OKs, or an OK after FAIL, show the cut-complete message.
        if (backData.equals("OK;") || backData.indexOf("OK") != -1) {
            if (!getParam.getIsCutSuccess()) {
                getParam.setIsCutSuccess(true);
                getComm.showText(getString(R.string.show_state52));
            } else {
                getComm.showText(getString(R.string.cut_complete));
            }
        }
    }

    /**
     * Shows a loading dialog and asks for the model's PLT data, passing "1" when the version state
     * is on and "2" otherwise. The reply arrives through mHandler as 1009, or as 1020, 1022 or
     * 1023 on failure.
     */
    private void requestPltData() {
        proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.show_state35)+"...", false);
        proDialog.show();
        if (getParam.getUseVersionState()) {
            getNewOrder.getPltData(mHandler, getParam.getUser(), getParam.getToken(),"1",catName,brandName,modelName);
        } else {
            getNewOrder.getPltData(mHandler, getParam.getUser(), getParam.getToken(), "2",catName,brandName,modelName);
        }
    }

    /**
     * Parses the reply with fastjson. Code 100 carries data: two exact JSON texts mean "file does
     * not exist" and "Insufficient Balance", and anything else is cut data. Code 107 means the
     * login expired. Other codes, and any exception while parsing or processing, only close the
     * loading dialog.
     */
    private void handleGetPltDataBackData(String backData) {
        if (null != backData) {
            try {
                JSONObject object = JSONObject.parseObject(backData);
                int backCode = object.getInteger("code");
                switch (backCode) {
                    case 100:
                        String strData = object.getString("data");
                        if (strData.equals("{\"name\":\"getpltdata\",\"return\":\"file does not exist\"}")) {
                            if (null != proDialog && proDialog.isShowing()) {
                                proDialog.dismiss();
                            }
                            getComm.showText(getString(R.string.error_model_unexit));
                        }else if (strData.equals("{\"name\":\"getpltdata\",\"return\":\"Insufficient Balance\"}")) {
                            if (null != proDialog && proDialog.isShowing()) {
                                proDialog.dismiss();
                            }
                            getComm.showText(getString(R.string.error_insufficient_downloads));
                        } else {
                            // The use is counted only after a real download, for example 5 becomes
                            // "4". The statistics are saved before processing, so a processing
                            // failure still counts as a cut.
                            if (getParam.getUseVersionState()) {
                                usableNum--;
                                getParam.setUsable(String.valueOf(usableNum));
                            }
                            saveValueState();
                            // An edited copy takes priority. It is read from modifiedPath and
                            // decrypted with AES, and the downloaded data is then not used;
                            // otherwise the server data is decrypted with EasyAES.
                            if (isModified){
                                handlerModifiedFilmData(AES.decrypt(getParam.readToText(modifiedPath)));
                            }else {
                                handlerNormalFilmData(EasyAES.dencryptStringOld(strData));
                            }


                        }
                        break;
                    case 107:
                        if (null != proDialog && proDialog.isShowing()) {
                            proDialog.dismiss();
                        }
                        getComm.showText(getString(R.string.login_info_expired));
                        break;
                    default:
                        if (null != proDialog && proDialog.isShowing()) {
                            proDialog.dismiss();
                        }
                        break;
                }
            } catch (Exception e) {
                if (null != proDialog && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
            }
        }
    }

    /**
     * Builds the cut file from an edited model with RedPltFileToPoint. The steps are: optional
     * single rotation, bounds, optional X and Y mirroring, optional axis exchange, then centring
     * or a fixed 3 mm offset, and an extra offset for names ending in "-DA". The result replaces
     * file1 and message 10 starts the transfer. Errors other than I/O show the cut-failed message.
     */
    private void handlerModifiedFilmData(String modifiedData){
        pltData = "";
        try {
            RedPltFileToPoint redPltFileToPoint = new RedPltFileToPoint();
            redPltFileToPoint.getCuttingString(modifiedData);
            if (rotateNum > 0) {
                redPltFileToPoint.PeepParmAngle(rotateNum);
                rotateNum = 0.0;
                OtherFilmCuttingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
                    }
                });
            }
            redPltFileToPoint.setPointMinMax();
            if (getParam.getXmirrorState()) {
                redPltFileToPoint.DataMirror(0, 1);
            }
            if (getParam.getYmirrorState()) {
                redPltFileToPoint.DataMirror(1, 0);
            }
            // Without the axis exchange, the Y length is passed as tempx and the X length as
            // tempy; with the exchange, they are read before the swap and used as they are.
            long tempx;
            long tempy;
            if (getParam.getExchangeOutState()) {
                tempx = redPltFileToPoint.getMaxXLenght();
                tempy = redPltFileToPoint.getMaxYLenght();
                redPltFileToPoint.ExChangeXY();
            }else {
                tempx = redPltFileToPoint.getMaxYLenght();
                tempy = redPltFileToPoint.getMaxXLenght();

            }
            if (getParam.getCentertShowState()) {
                //手板图使用到的切割中心点偏移方法
                if (selectId == 7 || selectId == 8) {
                    int mCustomX = 0;
                    int mCustomY = 0;
                    if (selectId == 7) {
                        if (!isBigSize) {//宽放前面
                            mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                            mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                        } else {
                            mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                            mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                        }
                    } else {
                        if (!isBigSize) {//宽放前面
                            mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                            mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                        } else {
                            mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                            mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                        }
                    }
                    redPltFileToPoint.CustomOffsetCenter(tempx,tempy,mCustomX,mCustomY);
                }else {
                    redPltFileToPoint.OffsetCenter(tempx, tempy, selectId,getParam.getExchangeOutState());
                }
            } else {
                redPltFileToPoint.Offset3mm();
            }
            if (null != ParmUtil.modelShowName && ParmUtil.modelShowName.lastIndexOf("-DA") != -1) {
                redPltFileToPoint.OffsetDA();
            }
            pltData = redPltFileToPoint.OutputNowPLTData();
            if (null != proDialog && proDialog.isShowing()) {proDialog.dismiss();}
            // Any earlier file1 is removed before the new data is written, so the transfer never
            // sends leftovers from a longer previous file.
            String fileStr = appPathstr + "/file1";
            File f = new File(fileStr);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(pltData.getBytes());
            fos.close();
            Message msg = new Message();
            msg.what = 10;
            mHandler.sendMessage(msg);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (null != proDialog && proDialog.isShowing()) {proDialog.dismiss();}
            getComm.showText(getString(R.string.show_state50));
        }
    }

    /**
     * Builds the cut file from downloaded data. Products of type 100 or 105, with both auto
     * options on, get two framed hole patterns placed around the model. All other data goes
     * through rotation, mirroring, centring, "-DA" offset, optional sorting and optional angle
     * processing. Both paths replace file1 and post 10.
     */
    private void handlerNormalFilmData(String modifiedData){
        pltData = "";
        try{
           pltData = "";
            //开启自动切割外框且产品类型为100或105时,只做偏移操作
            if (getParam.getAutoState() && getParam.getAutoCutCircleState() && (getParam.getTypeProduct() == 100 || getParam.getTypeProduct() == 105)) {
                List<SpClassPoint> list = new ArrayList<SpClassPoint>();
                RedPltFileToPoint redPltFileToPoint = new RedPltFileToPoint();
                redPltFileToPoint.getCuttingString(modifiedData);
                list = redPltFileToPoint.getSpClassPoints();
                redPltFileToPoint.setPointMinMax();
                // The correction fields are computed from the raw points before any offsetting,
                // and CustomOffset4RoundedRectangleCenter uses them further down.
                getActualOffsetNum(list, redPltFileToPoint.getPointMaxX(),
                        redPltFileToPoint.getPointMinX(), redPltFileToPoint.getPointMaxY(),
                        redPltFileToPoint.getPointMinY());
                int mCustomX, mCustomY;
                //获取校刀原点
                int offset_y = 3600;//Y
                int offset_x = 8000;//X
                if (getParam.getCentertShowState()) {
                    if (selectId == 7 || selectId == 8) {
                        if (selectId == 7) {//自定义尺寸1
                            mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                            mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                        } else {//自定义尺寸2
                            mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                            mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                        }
                        offset_x = mCustomX;
                        offset_y = mCustomY;
                    }
                } else {
                    //校刀复位的坐标位置x=7807,y=3406
                    offset_x = 7807;
                    offset_y = 3406;
                }
                //准备2个小的切割外框
                double rect_d = Double.parseDouble("1.515") / 2;
                String smallNameStr = new RectangleConfig(rect_d, 30, Double.parseDouble("11.03"), Double.parseDouble("3.03")).blist();
                getPlt.ReadFiletoPoint(smallNameStr);
                getPlt.ExChangeXY();
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
                //偏移到指定位置
                getPlt.OffsetSmallRoundedRectangle(offset_x, offset_y);
                //再次校准原点并求出原点到圆孔当前所在的位置
                String smallPorePlt = getPlt.GetPorePositionData();
                getPlt.ReadFiletoPoint(smallPorePlt);
                getPlt.GetPointMinMax();
                getPlt.ExChangeXY();
                String middleFile = getPlt.OutputMiddleRoundedRectangleData();
                getPlt.ReadFiletoPoint(middleFile);
                String smallNowPore = getPlt.OutputNowPorePositionData();
                //准备1个大的切割外框
                String bigNameStr = new RectangleConfig(rect_d, 30, Double.parseDouble("15.03"), Double.parseDouble("3.03")).blist();
                getPlt.ReadFiletoPoint(bigNameStr);
                getPlt.ExChangeXY();
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
                //偏移到指定位置
                getPlt.OffsetBigRoundedRectangle(offset_x, offset_y);
                //再次校准原点并求出原点到圆孔当前所在的位置
                String bigPorePlt = getPlt.GetPorePositionData();
                getPlt.ReadFiletoPoint(bigPorePlt);
                getPlt.GetPointMinMax();
                getPlt.ExChangeXY();
                String middleBigFile = getPlt.OutputMiddleRoundedRectangleData();
                getPlt.ReadFiletoPoint(middleBigFile);
                String bigNowPore = getPlt.OutputNowPorePositionData();
                //刀模图校准原点后按切割外框居中偏移
                getPlt.ReadFiletoPoint(modifiedData);
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
                //求出刀模圖的最大外形放置原点
                long tempx = PLTFileHandle.MaxXLenght;
                long tempy = PLTFileHandle.MaxYLenght;
                getPlt.ExChangeXY();
                //切割外框居中偏移
                getPlt.CustomOffset4RoundedRectangleCenter(tempx, tempy, offset_x, offset_y,need_offset_x,need_offset_y);
                String middlePloat = getPlt.OutputMiddlePLTData();
                getPlt.ReadFiletoPoint(middlePloat);
                // The output is "XSR;IN;" followed by the small holes, the big holes, the model
                // path and "@", with the header "DSZ:<n>;" in front, where n is that text's length
                // minus 3. For example, a 28-character text gets "DSZ:25;".
                pltData = "XSR;" + "IN;";
                pltData += smallNowPore + bigNowPore + getPlt.OutputNowPLTData(true) + "@";
                int pltDataLen = pltData.length()-3;
                pltData = "DSZ:" + String.valueOf(pltDataLen) + ";" + pltData;
            } else {
                getPlt.ReadFiletoPoint(modifiedData);
                // The peep rotation is used once and reset. The button background is restored
                // through runOnUiThread so it changes on the UI thread.
                if (rotateNum > 0) {
                    getPlt.Rotate(rotateNum);
                    rotateNum = 0.0;
                    OtherFilmCuttingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bt_peep_parm.setBackground(getDrawable(R.drawable.btn2_style));
                        }
                    });
                }
                getPlt.GetPointMinMax();
                getPlt.OffsetOrigin(PLTFileHandle.iMinX, PLTFileHandle.iMinY);
                if (getParam.getXmirrorState()) {
                    getPlt.DataMirror(0, 1);
                }
                if (getParam.getYmirrorState()) {
                    getPlt.DataMirror(1, 0);
                }
                // As in the edited path, tempx and tempy carry the swapped lengths unless the axis
                // exchange is on. The data is written out and read back so that the centring works
                // on the transformed points.
                long tempx;
                long tempy;
                if (getParam.getExchangeOutState()) {
                    tempx = PLTFileHandle.MaxXLenght;
                    tempy = PLTFileHandle.MaxYLenght;
                    getPlt.ExChangeXY();
                } else {
                    tempx = PLTFileHandle.MaxYLenght;
                    tempy = PLTFileHandle.MaxXLenght;
                }
                String middlePloat = getPlt.OutputMiddlePLTData();
                getPlt.ReadFiletoPoint(middlePloat);
                if (getParam.getCentertShowState()) {
                    //手板图使用到的切割中心点偏移方法
                    if (selectId == 7 || selectId == 8) {
                        int mCustomX = 0;
                        int mCustomY = 0;
                        if (selectId == 7) {
                            if (!isBigSize) {//宽放前面
                                mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                                mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                            } else {
                                mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("lSize")) * 40 - 800;
                                mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(0).get("wSize")) * 40;
                            }
                        } else {
                            if (!isBigSize) {//宽放前面
                                mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                                mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                            } else {
                                mCustomX = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("lSize")) * 40 - 800;
                                mCustomY = Integer.parseInt(ParmUtil.customSizeMapList.get(1).get("wSize")) * 40;
                            }
                        }
                        getPlt.CustomOffsetCenter(tempx,tempy,mCustomX,mCustomY);
                    }else {
                        getPlt.OffsetCenter(tempx, tempy, selectId,getParam.getExchangeOutState());
                    }
                } else {
                    getPlt.Offset3mm();
                }
                //从历史记录进入的模具,带-DA结尾直接进行偏移
                if (ParmUtil.isClickHistory) {
                    if (modelName.lastIndexOf("-DA") != -1) {
                        getPlt.OffsetDA(PLTFileHandle.MaxXLenght);
                    }
                } else {
                    //其他模具带-DA结尾且模式为4时才进行偏移
                    if (modelName.lastIndexOf("-DA") != -1 && getParam.getTypeModel() == 4) {
                        getPlt.OffsetDA(PLTFileHandle.MaxXLenght);
                    }
                }
                //开启排序切刀走最佳路线
                if (getParam.getSortOutState()) {
                    getPlt.Sort();
                }
                //开启角度切割
                if (getParam.getAgNum() > 0.1 || getParam.getCsNum() > 0.1) {
                    if (getParam.getAgNum() <= 0.1) {
                        getParam.setAgNum(0.0);
                    }
                    if (getParam.getCsNum() <= 0.1) {
                        getParam.setCsNum(0.0);
                    }
                    int agOutPoint = (int) (getParam.getAgNum() * 40);//AG数值转脉冲点数量
                    int csOutPoint = (int) (getParam.getCsNum() * 40);//CS数值转脉冲点数量
                    pltData = getPlt.ProcAngleClosed(agOutPoint, csOutPoint);
                } else {  //角度切割不执行
                    pltData = getPlt.OutputNowPLTData(false);
                }
            }
            if (null != proDialog && proDialog.isShowing()){proDialog.dismiss();}
            String fileStr = appPathstr + "/file1";
            File f = new File(fileStr);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(pltData.getBytes());
            fos.close();
            Message msg = new Message();
            msg.what = 10;
            mHandler.sendMessage(msg);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (null != proDialog && proDialog.isShowing()) {proDialog.dismiss();}
            getComm.showText(getString(R.string.show_state50));
        }
    }

    /**
     * Opens a progress dialog and streams the file from a worker thread in 128-byte chunks. Each
     * chunk goes to the Bluetooth or the Wi‑Fi stream depending on getBleState and is flushed
     * right away. A 50 ms pause follows each chunk, so 1000 bytes go out in 8 chunks over about
     * 400 ms. With neither link up, nothing is sent and the dialog stays open until cancelled.
     */
    public void sendFileToMachine(final String strPath, Activity activity) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.send_file_dialog, null);
        final RoundProgressBar mRoundProgressBar = (RoundProgressBar) dialogView
                .findViewById(R.id.roundProgressBar2);
        final MyDialog mMyDialog = new MyDialog(activity, 0, 0, dialogView,
                R.style.MyDialogOne);
        mMyDialog.setCancelable(true);
        mMyDialog.show();
        sendFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int sendSize = 0, totalSize = 0;
                if (ParmUtil.isConnectWifi || ParmUtil.isConnectBle) {
                    try {
                        InputStream inputStream = new FileInputStream(strPath);
                        // For a local file, available() gives the remaining byte count, which is
                        // used as the progress maximum.
                        totalSize = inputStream.available();
                        int len = 0;
                        byte[] bb = new byte[128];
                        mRoundProgressBar.setMax(totalSize);
                        while ((len = inputStream.read(bb)) > 0) {
                            sendSize += len;
                            // A chunk whose stream is null is skipped, but sendSize and the
                            // progress bar still advance.
                            if (getParam.getBleState()) {
                                if (null != ParmUtil.bleOs) {
                                    ParmUtil.bleOs.write(bb, 0, len);
                                    ParmUtil.bleOs.flush();
                                }
                            } else {
                                if (null != ParmUtil.wifiOs) {
                                    ParmUtil.wifiOs.write(bb, 0, len);
                                    ParmUtil.wifiOs.flush();
                                }
                            }
                            mRoundProgressBar.setProgress(sendSize);
                            Thread.sleep(50);
                        }
                        inputStream.close();
                        mMyDialog.cancel();
                        if (null != sendFileThread) {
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
     * A model URL without "brand=" is a local user file; its edited copy lives at that path plus
     * "md.th". Server models use the Base64 data path instead. The model counts as edited when its
     * copy path is in the modified-info list. Local or edited models are drawn from PLT data;
     * other server models load their image with Glide, with a placeholder.
     */
    private void showPng() {
        if (!ParmUtil.modelUrl.contains("brand=")) {//用户本地数据
            modifiedPath = ParmUtil.modelUrl+"md.th";
        }else{
            modifiedPath = getLocalFilePath(catName,brandName,modelName)+"md.th";
        }
        if (getParam.getModifiedProductInfo() != null && getParam.getModifiedProductInfo().size() > 0) {
            for (int i=0;i<getParam.getModifiedProductInfo().size();i++){
                if (modifiedPath.equals(getParam.getModifiedProductInfo().get(i))){
                    isModified = true;
                    break;
                }
            }
        }
        if (!ParmUtil.modelUrl.contains("brand=")) {//用户本地数据
            showLocatPathDataToView(isModified);
        }else {//服务器数据
            if (isModified){
                showLocatPathDataToView(true);
            }else {
                plt_view.setVisibility(View.GONE);
                ItemImage.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(ParmUtil.modelUrl)
                        .apply(new RequestOptions().placeholder(R.mipmap.no_preview2).dontAnimate()).into(ItemImage);
            }
        }
    }

    /**
     * Decrypts the edited or original PLT file, moves it to the origin and mirrors it the same way
     * the X-mirror option does. If it exceeds 4400 by 7600 pulses, the labels are swapped and the
     * data is rotated, measured again and mirrored again before it is drawn. Errors are only
     * logged, so the preview stays visible but empty.
     */
    private void showLocatPathDataToView(boolean isModifiedData){
        plt_view.setVisibility(View.VISIBLE);
        ItemImage.setVisibility(View.GONE);
        try {
            List<SpClassPoint> list = new ArrayList<SpClassPoint>();
            /*-----------内部PLT数据开始准备-----------*/
            RedPltFileToPoint redPltFileToPoint = new RedPltFileToPoint();
            if (isModifiedData) {
                redPltFileToPoint.getCuttingString(AES.decrypt(getParam.readToText(modifiedPath)));
            }else{
                redPltFileToPoint.getCuttingString(AES.decrypt(getParam.readToText(ParmUtil.modelUrl)));
            }
            list = redPltFileToPoint.getSpClassPoints();
            if (null != list && list.size() > 0) {
                redPltFileToPoint.setPointMinMax();
                redPltFileToPoint.OffsetOrigin(redPltFileToPoint.getPointMinX(), redPltFileToPoint.getPointMinY());
                redPltFileToPoint.DataMirror(0, 1);
                boolean isXNeedChange = false;
                if (redPltFileToPoint.getMaxXLenght() < 4401 && redPltFileToPoint.getMaxYLenght() < 7601) {
                    isXNeedChange = false;
                } else {
                    isXNeedChange = true;
                }
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                String y_mm = nf.format((float) redPltFileToPoint.getMaxYLenght() / 40);
                nf.setMaximumFractionDigits(2);
                String x_mm = nf.format((float) redPltFileToPoint.getMaxXLenght() / 40);
                if (isXNeedChange) {
                    tv_show_x.setText(y_mm + " mm");
                    tv_show_y.setText(x_mm + " mm");
                    redPltFileToPoint.Rotate();
                    redPltFileToPoint.setPointMinMax();
                    redPltFileToPoint.DataMirror(0, 1);
                } else {
                    tv_show_x.setText(x_mm + " mm");
                    tv_show_y.setText(y_mm + " mm");
                }
                plt_view.init(mContext, list, redPltFileToPoint.getMaxXLenght(), redPltFileToPoint.getMaxYLenght(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds appPathstr/data/cat/brand/model from Base64 forms of the names. Any "/" in an encoded
     * name is turned into "_" so that each name stays a single path segment; an encoded "ab/c="
     * becomes "ab_c=".
     */
    private String getLocalFilePath(String cat, String group, String model) {
        final String LOCAL_FILE_PATH = appPathstr + "/data/";
        cat = Base64Utils.encodeToString2(cat);
        group = Base64Utils.encodeToString2(group);
        model = Base64Utils.encodeToString2(model);
        if (cat.contains("/")) cat = cat.replace("/", "_");
        if (group.contains("/")) group = group.replace("/", "_");
        if (model.contains("/")) model = model.replace("/", "_");
        return LOCAL_FILE_PATH + cat + "/" + group + "/" + model;
    }

    /**
     * Finds the outer contour, then measures the spread of its long straight edges. Edges within
     * 10 pulses of level or upright and over 161 pulses long set highY and lowY, or minX and maxX.
     * From how these edges sit against the overall bounds, it decides how far to shift the model
     * so it sits centred.
     */
    private void getActualOffsetNum(List<SpClassPoint> mSpClassPoints, int max_x, int min_x, int max_y, int min_y) {
        if(mSpClassPoints != null && mSpClassPoints.size()>0){
            int xOrigin_off= max_x-min_x;
            int yOrigin_off= max_y-min_y;
            int mMaxLenIndex = getMaxPosition(mSpClassPoints,xOrigin_off,yOrigin_off);
            int highY,lowY,minX,maxX;
            highY=lowY=minX=maxX=-1;
            if (mMaxLenIndex>-1){
                for (int i = 0; i < mSpClassPoints.get(mMaxLenIndex).getPointList().size() - 1; i++) {
                    int con_start_x = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i).getX();
                    int con_end_x = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i + 1).getX();
                    int con_start_y = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i).getY();
                    int con_end_y = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i + 1).getY();
                    if (con_start_y==con_end_y||Math.abs(con_start_y-con_end_y)<10){
                        if (Math.abs(con_end_x-con_start_x)>161){
                            if (lowY==-1&&highY==-1){
                                highY=con_start_y;
                                lowY=con_start_y;
                            }else {
                                highY  = Math.max(con_start_y,highY);
                                lowY  = Math.min(con_start_y,lowY);
                            }
                        }
                    }
                }
                for (int i = 0; i < mSpClassPoints.get(mMaxLenIndex).getPointList().size() - 1; i++) {
                    int con_start_x = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i).getX();
                    int con_end_x = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i + 1).getX();
                    int con_start_y = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i).getY();
                    int con_end_y = mSpClassPoints.get(mMaxLenIndex).getPointList().get(i + 1).getY();
                    if (con_start_x==con_end_x||Math.abs(con_start_x-con_end_x)<10){
                        if (Math.abs(con_end_y-con_start_y)>161){
                            if (minX==-1&&maxX==-1){
                                maxX=con_start_x;
                                minX=con_start_x;
                            }else {
                                maxX  = Math.max(con_start_x,maxX);
                                minX  = Math.min(con_start_x,minX);
                            }
                        }
                    }
                }
                //判断推出的x,y轴的有效线条边是否等于目前切割外框的长度和宽度
                int nowx = maxX-minX;//x
                int nowy = highY-lowY;//y
                //判断如果有左右2侧的点是刚好等于或者前后10个脉冲内的误差
                if (min_x == minX || (Math.abs(min_x-minX)<10 && max_x>maxX)){
                    need_offset_x = (xOrigin_off-nowx)/2;
                }else if (max_x == maxX || (Math.abs(max_x-maxX)<10 && minX>min_x )){
                    need_offset_x = (nowx-xOrigin_off)/2;
                }else {
                    need_offset_x = 0;
                }
                //判断如果有上下2侧的点是刚好等于或者前后10个脉冲内的误差
                if (min_y == lowY || (Math.abs(min_y-lowY)<10 && max_y>highY) ){
                    need_offset_y = (yOrigin_off-nowy)/2;
                }else if (max_y == highY || (Math.abs(max_y-highY)<10 && lowY>min_y) ){
                    need_offset_y = (nowy-yOrigin_off)/2;
                }else if (((lowY-min_y)==40 || (lowY-min_y)==80) && max_y>highY) {
                    int space = yOrigin_off-(nowy+(lowY-min_y));
                    if ((lowY-min_y)>space){
                        need_offset_y = (space-(lowY-min_y))/2;
                    }else {
                        need_offset_y = ((lowY-min_y)-space)/2;
                    }
                }else if (((max_y-highY)==40 || (max_y-highY)==80) && lowY>min_y) {
                    int space = yOrigin_off-(nowy+(max_y-highY));
                    if ((max_y-highY)>space){
                        need_offset_y = (space-(max_y-highY))/2;
                    }else {
                        need_offset_y = ((max_y-highY)-space)/2;
                    }
                }else {
                    need_offset_y = 0;
                }
            }
        }
    }

    /**
     * The bounding box is not reset between contours, so it grows over contours 0 to i. The result
     * is the first index at which the contours seen so far span exactly the given width and
     * height, or -1 if none does.
     */
    private int getMaxPosition(List<SpClassPoint> mSpClassPoints, int xOrigin_off, int yOrigin_off) {
        int index = -1;
        int max_x,max_y,min_x,min_y;
        max_x=max_y=min_x=min_y=-1;
        for (int i=0;i<mSpClassPoints.size();i++){
            for (int j=0;j<mSpClassPoints.get(i).getPointList().size();j++){
                if (max_x==-1&&min_x==-1&&min_y==-1&&max_y==-1){
                    max_x=mSpClassPoints.get(i).getPointList().get(j).getX();
                    max_y=mSpClassPoints.get(i).getPointList().get(j).getY();
                    min_x=mSpClassPoints.get(i).getPointList().get(j).getX();
                    min_y=mSpClassPoints.get(i).getPointList().get(j).getY();
                }else {
                    max_x  = Math.max(mSpClassPoints.get(i).getPointList().get(j).getX(), max_x);
                    max_y = Math.max(mSpClassPoints.get(i).getPointList().get(j).getY(), max_y);
                    min_x  = Math.min(mSpClassPoints.get(i).getPointList().get(j).getX(), min_x);
                    min_y = Math.min(mSpClassPoints.get(i).getPointList().get(j).getY(), min_y);
                }
            }
            int off_x = max_x-min_x;
            int off_y = max_y-min_y;
            if (yOrigin_off==off_y&&xOrigin_off==off_x){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Logs long text in 3072-character pieces so that each stays within logcat's per-entry limit.
     * For example, 7000 characters are logged as 3072, 3072 and 856. An empty or null tag or
     * message logs nothing.
     */
    public static void logE(String tag, String msg) { // 信息太长,分段打印
        if (tag == null || tag.length() == 0 || msg == null || msg.length() == 0) {
            return;
        }
        if (msg.length() <= 3072) {
            Log.e(tag, msg);
        } else {
            while (msg.length() > 3072) {
                String part = msg.substring(0, 3072);
                msg = msg.substring(3072);
                Log.e(tag, part);
            }
            //剩余部分
            Log.e(tag, msg);
        }
    }

    /**
     * A missing status manager or a status of -1 restarts the app from the splash screen; status 1
     * applies the language setting, and other values change nothing.
     */
    private void validateAppStatus(){
        if (AppStatusManager.getInstance()!=null){
            int status=AppStatusManager.getInstance().getAppStatus();
            if (status == -1){
                protectApp();
            }else if (status == 1){
                getParam.initLanguageState(this);
            }
        }else {
            protectApp();
        }
    }
    /**
     * Closes every activity that AppManager tracks, then opens the splash screen.
     */
    private void protectApp(){
        AppManager.getAppManager().finishAllActivity();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        isInpage=false;
        // Pending messages are dropped so that queued work does not run against a destroyed
        // screen; the receiver is unregistered to match its registration in onCreate.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(stateChangeReceiver);
        if (null != proDialog && proDialog.isShowing()) {
            proDialog.dismiss();
            proDialog = null;
        }
        // Interrupting the workers ends the delay sleep or the 50 ms pauses early; a message the
        // delay thread still posts is ignored, because the activity is finishing.
        if (null != saveDataLocalThread) {
            saveDataLocalThread.interrupt();
            saveDataLocalThread = null;
        }
        if (null != setDelayTimeThread) {
            setDelayTimeThread.interrupt();
            setDelayTimeThread = null;
        }
        if (null != sendFileThread) {
            sendFileThread.interrupt();
            sendFileThread = null;
        }
    }
}
