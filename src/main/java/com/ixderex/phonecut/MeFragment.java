/*
 * Runs the account tab: it shows the user name, usable balance and total data count, plus a column
 * of setting rows that open other screens or run confirmed actions. Server replies come back
 * through a Handler that holds the fragment only weakly and dispatches on the message code, either
 * refreshing the balance or dismissing the shared loading dialog and showing an error. Resetting
 * defaults, clearing the image cache, rebuilding local data and logging out each ask first through
 * a CommonDialog whose negative button confirms. The reset and cache flows finish on a worker
 * thread that opens ClassifyActivity and finishes the host activity. proDialog and the thread
 * fields are shared by these flows and onDestroy, which drops queued messages, dismisses the
 * dialog and interrupts the threads.
 */
package com.ixderex.phonecut;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixderex.util.CommonTool;
import com.ixderex.util.GlideCacheUtil;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.ServerReturnErrorUtil;
import com.ixderex.view.CommonDialog;
import com.ixderex.view.CustomEditTextPassDialog;
import com.ixderex.view.LoadingDialog;
import com.ixderex.view.MyOneLineView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the row click listener so every settings row added in initView reports to
 * onRootClick.
 */
public class MeFragment extends Fragment implements MyOneLineView.OnRootClickListener {
    private View mView;
    private ParmUtil getParam;
    private Context mContext;
    private CommonTool getComm;
    /**
     * Loading dialog shared by the reset, cache and data-update flows; the Handler and onDestroy
     * dismiss whichever one was stored here last.
     */
    private Dialog proDialog;
    /**
     * Receives the request results from getNewOrder; created in initParm before any request is
     * sent.
     */
    private MyHandler mHandler;
    private String appPathstr;
    public TextView tv_account,tv_usable,tv_all_num;
    private ServerDataRequestUtil getNewOrder;
    
    private String brandName, brandEnName, modelChName, modelEnName;
    private ArrayList<String> brandUrlList = new ArrayList<String>();
    private ArrayList<String> brandChNameList = new ArrayList<String>();
    private ArrayList<String> brandEnNameList = new ArrayList<String>();
    private ArrayList<String> catNameList = new ArrayList<String>();
    /**
     * Name and index of the category currently requested from the server; the index starts at 0
     * when a data update begins.
     */
    private String getCatName;
    private int getCatNum=0;
    private LinearLayout llRoot;
    /**
     * Worker threads kept in fields so onDestroy can interrupt them; the cache and machine threads
     * clear their own field before leaving the screen.
     */
    private Thread writeDbDataThread,clearCacheThread,setMachineThread;
    private GlideCacheUtil glideUtil = new GlideCacheUtil();
    private ServerReturnErrorUtil showError;
    private Button outLog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout parameters are not taken
        // from the container.
        mView = inflater.inflate(R.layout.tab_me, null);
        mContext = getActivity();
        // initParm has to run before initView, because initView reads getParam and mContext to
        // fill the labels.
        initParm();
        initView();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is requested from the server only when the version-state flag is false;
        // otherwise the stored values alone are shown.
        if(!getParam.getUseVersionState()){
            getState();
        }
        // Labels are refreshed from stored values on every resume; a later 1001 reply overwrites
        // the balance label again in handleGetUsableData.
        tv_account.setText(getString(R.string.account)+getParam.getUser());
        tv_all_num.setText(getString(R.string.total_data)+getParam.getAllNum());
        // The unit suffix after the balance depends on the same version-state flag used for the
        // request type.
        if(getParam.getUseVersionState()){
            tv_usable.setText(getString(R.string.usable)+getParam.getUsable() +getString(R.string.show_state46));
        }else{
            tv_usable.setText(getString(R.string.usable)+getParam.getUsable() +getString(R.string.show_state45));
        }
    }

    /**
     * Sends "1" or "2" as the request type according to the version-state flag; onResume calls it
     * only after reading that flag as false. The reply arrives in MyHandler as message 1001.
     */
    private void getState() {
        if(getParam.getUseVersionState()){
            getNewOrder.getUserUsable(mHandler,getParam.getUser(), getParam.getToken(),"1");
        }else{
            getNewOrder.getUserUsable(mHandler,getParam.getUser(), getParam.getToken(),"2");
        }
    }

    /**
     * Builds the helpers the rest of the fragment relies on, including the Handler that must exist
     * before any request is sent.
     */
    private void initParm() {
        appPathstr = getActivity().getFilesDir().toString();
        mHandler = new MyHandler(MeFragment.this);
        getNewOrder=new ServerDataRequestUtil();
        getComm=new CommonTool(getActivity());
        getParam=new ParmUtil();
        showError=new ServerReturnErrorUtil(getActivity());
    }
    /**
     * Logs a long message at error level in pieces, so text beyond the per-line limit is not cut
     * off. The tag must stay under 2001 characters to keep the piece length positive.
     */
    public static void Log(String tag,String msg){ //信息太长,分段打印
        int max_str_length = 2001 - tag.length();
        // With tag "MeFragment" (10 characters) each piece holds 1991 characters, so a
        // 4000-character message prints as 1991, 1991 and then the remaining 18.
        while (msg.length() > max_str_length) {
            Log.e(tag, msg.substring(0, max_str_length));
            msg = msg.substring(max_str_length);
        }
        //剩余部分
        Log.e(tag, msg);
    }
    private void initView(){
        outLog = mView.findViewById(R.id.bt_out_login);
        tv_account=(TextView)mView.findViewById(R.id.tv_account);
        tv_usable=(TextView)mView.findViewById(R.id.tv_usable);
        tv_all_num=(TextView)mView.findViewById(R.id.tv_all_num);
        tv_account.setText(getString(R.string.account)+getParam.getUser());
        tv_all_num.setText(getString(R.string.total_data)+getParam.getAllNum());
        if(getParam.getUseVersionState()){
            tv_usable.setText(getString(R.string.usable)+getParam.getUsable() +getString(R.string.show_state46));
        }else{
            tv_usable.setText(getString(R.string.usable)+getParam.getUsable() +getString(R.string.show_state45));
        }

        // Rows appear in the order they are added; each gets a number from 1 to 7 that the cases
        // in onRootClick match.
        llRoot=(LinearLayout)mView.findViewById(R.id.ll_root);

        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_recharge,getString(R.string.product_consumables),"",true).setOnRootClickListener(this, 1));
        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_statistics,getString(R.string.cut_statistics),"",true).setOnRootClickListener(this, 2));
        // The cache size text is computed once, when the view is built, and is not updated after a
        // clear.
        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_update,getString(R.string.clear_cache),glideUtil.getCacheSize(mContext),true).setOnRootClickListener(this,3));
        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_pass,getString(R.string.size_set),"",true).setOnRootClickListener(this, 4));
        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_pass,getString(R.string.change_pass),"",true).setOnRootClickListener(this, 5));
        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_default,getString(R.string.restore_default),"",true).setOnRootClickListener(this, 6));
        llRoot.addView(new MyOneLineView(getActivity()).initMine(R.mipmap.id_about,getString(R.string.about),"",true).setOnRootClickListener(this, 7));
        outLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOutAccountDialog();
            }
        });
    }

    @Override
    public void onRootClick(View view) {
        // The row's tag must be an Integer; a view with no tag or a tag of another type fails on
        // this cast.
        int tag = (Integer) view.getTag();
        switch (tag){
            case 1:
                startActivity(new Intent(getActivity(),RechargeAccountActivity.class));
                break;
            case 2:
                startActivity(new Intent(getActivity(),CutStatisticsActivity.class));
                break;
            case 3:
                showCleanCacheDialog();
                break;
            case 4:
                startActivity(new Intent(getActivity(), SizeSetActivity.class));
                break;
            case 5:
                startActivity(new Intent(getActivity(),ChangePassActivity.class));
                break;
            case 6:
                showDefaultDialog();
                break;
            case 7:
                startActivity(new Intent(getActivity(),AboutActivity.class));
                break;
            case 8:
                //更新数据库
                showUpdateFilmDataDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Confirmation for a full local data rebuild; as in the other dialogs, the negative button
     * confirms and the positive one only closes.
     */
    private void showUpdateFilmDataDialog() {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.update_data_tip2)).setTitle(getString(R.string.update_data)).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                showUpdatePassDialog("1234");
            }
        }).show();
    }

    /**
     * Asks for a password and, when it matches pass, wipes the local film database and requests
     * category data from the first category onward.
     */
    private void showUpdatePassDialog(final String pass) {
        final CustomEditTextPassDialog customDialog = new CustomEditTextPassDialog(mContext);
        final EditText editText = customDialog.getEditText();
        customDialog.setOnSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // The input is trimmed before the exact, case-sensitive comparison, so spaces
                // around the password are ignored.
                String enteredPass = editText.getText().toString().trim();
                if (enteredPass.equals(pass)) {
                    // The database file is deleted before the sync flags are set, so the data that
                    // comes back is written into an empty store.
                    String dbFile = getActivity().getDatabasePath("filmData.db").getPath();
                    File file=new File(dbFile);
                    if (file.isFile() && file.exists()) {
                        file.delete();
                    } else {
                        Log.e("MeFragment","can not find file");
                    }
                    // Marks a sync as running and not yet successful, and stores "1" under
                    // synchronize_succ.
                    getParam.setIsSynchronizeing(true);
                    getParam.setIsSynchronizeSucc(false);
                    getParam.setSharedPreferences(getActivity(),"synchronize_succ","1");
                    // The list is rebuilt from scratch on each confirm, so repeated updates never
                    // add duplicate categories.
                    catNameList.clear();
                    catNameList.add("手机");
                    catNameList.add("平板");
                    catNameList.add("手表");
                    catNameList.add("定制");
                    catNameList.add("电子烟");
                    catNameList.add("电脑");
                    catNameList.add("游戏机");
                    catNameList.add("POS机");
                    catNameList.add("音响");
                    catNameList.add("耳机");
                    catNameList.add("汽车");
                    catNameList.add("相机");
                    catNameList.add("其它");
                    getCatNum=0;
                    // A user or token of "0" counts as logged out, which is the value the logout
                    // flow stores for the token; in that case only a tip is shown.
                    if (catNameList != null && catNameList.size() > 0 && getParam.getUser() != null && !getParam.getUser().equals("0") && getParam.getToken() != null && !getParam.getToken().equals("0")) {
                        getCatName=catNameList.get(getCatNum);
                        proDialog = LoadingDialog.getLoadingDialog(getActivity(),getString(R.string.tip_update_data),false);
                        proDialog.show();
                        Log.e("getCatName==",getCatName);
                        // The request type follows the same "1"/"2" rule as getState, and the
                        // first request names the category at index 0.
                        if(getParam.getUseVersionState()){
                            getNewOrder.getClassData(mHandler,getParam.getUser(), getParam.getToken(),"1",getCatName);
                        }else{
                            getNewOrder.getClassData(mHandler,getParam.getUser(), getParam.getToken(),"2",getCatName);
                        }
                    } else {
                        getComm.showText(getString(R.string.update_data_tip1));
                    }
                } else {
                    getComm.showText(getString(R.string.error_incorrect_pass));
                }
            }
        });
        customDialog.setOnCanlceListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.setTitle(getString(R.string.enter_password));
        customDialog.show();
    }

    /**
     * After confirmation it resets the stored cutting settings to zero, sets the in-memory
     * defaults, and then pushes force and speed to the machine.
     */
    private void showDefaultDialog(){
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.tip_default_data)).setTitle(getString(R.string.tip)).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                // The loading dialog must be showing before setMachineState runs, because when no
                // device is connected it leaves the screen only if the dialog is showing.
                proDialog = LoadingDialog.getLoadingDialog(getActivity(),getString(R.string.restore_default),true);
                proDialog.show();
                getParam.setCsNum(0.0);
                getParam.setAgNum(0.0);
                getParam.setSharedPreferences(mContext, "center_cut", "0");
                getParam.setSharedPreferences(mContext, "sort", "0");
                getParam.setSharedPreferences(mContext, "rotate", "0");
                getParam.setSharedPreferences(mContext, "xmirror", "0");
                getParam.setSharedPreferences(mContext, "ymirror", "0");
                getParam.setSharedPreferences(mContext, "openled", "0");
                getParam.setSharedPreferences(mContext, "agNum", "0");
                getParam.setSharedPreferences(mContext, "csNum", "0");
                getParam.setSharedPreferences(mContext, "rotateNum", "0");
                getParam.setSharedPreferences(mContext, "a_force", "0");
                getParam.setSharedPreferences(mContext, "b_force", "0");
                getParam.setSharedPreferences(mContext, "c_force", "0");
                getParam.setCsNum(0.0);
                getParam.setAgNum(0.0);
                // In-memory defaults are set separately from the stored ones: mirror and exchange
                // states on, X mirror and sort off, forces A/B/C of 300, 200 and 380.
                getParam.setYmirrorOutState(true);
                getParam.setXmirrorOutState(false);
                getParam.setExchangeOutState(true);
                getParam.setSortOutState(false);
                getParam.setCentertShowState(true);
                getParam.setForceA("300");
                getParam.setForceB("200");
                getParam.setForceC("380");
                setMachineState();
            }
        }).show();
    }

    /**
     * When a Bluetooth or Wi-Fi link is up it sends the commands on a worker thread; either way it
     * dismisses the loading dialog and replaces the screen with ClassifyActivity opened with id 2.
     */
    protected void setMachineState() {
        if (ParmUtil.isConnectBle||ParmUtil.isConnectWifi) {
            setMachineThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Force is sent first and recorded in nowForce; the 1200 ms pause
                        // separates it from the speed command that follows.
                        getComm.sendCmd("THCF300;");
                        ParmUtil.nowForce = "300";
                        Thread.sleep(1200);
                        getComm.sendCmd("THCV50;");
                        ParmUtil.nowSpeed = "50";
                        // Dismissing here also ends the non-connected check, since it relies on
                        // the dialog state.
                        if (null != proDialog && proDialog.isShowing()) {
                            proDialog.dismiss();
                        }
                        // Clearing the field keeps onDestroy from interrupting this thread after
                        // its work is done; the self-interrupt only sets the flag, and nothing
                        // after it waits.
                        if (setMachineThread != null) {
                            setMachineThread.interrupt();
                            setMachineThread =null;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", 2);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(mContext, ClassifyActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            setMachineThread.start();
        } else {
            if (null != proDialog && proDialog.isShowing()) {
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", 2);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(mContext, ClassifyActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Reads this app's own package name through PackageManager; returns null if the lookup throws
     * NameNotFoundException.
     */
    private String getPakeName() {
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
            Log.d("TAG", "自身包名为：" + info);
            return info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Logout clears the static account flags, marks data as needing a sync, writes "0" for both
     * tokens and opens LoginActivity.
     */
    private void showOutAccountDialog(){
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.tip_log_out)).setTitle(getString(R.string.tip)).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                ParmUtil.isGetAccoutSucc=false;
                ParmUtil.isSendAccoutSucc=false;
                getParam.setNeedSynchronizeData(true);
                // isAutoLogin is stored as "1" together with the zeroed tokens before the host
                // activity is finished.
                getParam.setSharedPreferences(getActivity(),"isAutoLogin","1");
                getParam.setSharedPreferences(mContext, "token", "0");
                getParam.setSharedPreferences(mContext, "ytoken", "0");
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }).show();
    }

    private void showUpdateGalleryDialog(){
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.tip_update_gallery)).setTitle(getString(R.string.tip)).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();

            }
        }).show();
    }

    /**
     * After confirmation the image cache is cleared on a worker thread, followed by a fixed
     * 3-second wait before the screen is replaced with ClassifyActivity.
     */
    private void showCleanCacheDialog() {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setMessage(getString(R.string.tip_clean_cache)).setTitle(getString(R.string.tip)).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                proDialog = LoadingDialog.getLoadingDialog(getActivity(),getString(R.string.clear_cache)+"...",true);
                proDialog.show();
                clearCacheThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The clear runs off the main thread, and it finishes before the wait
                        // begins.
                        glideUtil.clearImageAllCache(getActivity());
                        // An interrupt here comes from onDestroy: the screen is gone, so nothing
                        // more is done.
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        // Only the dialog stored in proDialog is dismissed, so one shown
                        // afterwards by another flow would be closed here instead.
                        if (null != proDialog && proDialog.isShowing()) {
                            proDialog.dismiss();
                        }
                        if (clearCacheThread != null) {
                            clearCacheThread.interrupt();
                            clearCacheThread =null;
                        }
                        // The same navigation as setMachineState: ClassifyActivity with id 2, then
                        // the host activity is finished.
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", 2);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(getActivity(), ClassifyActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                clearCacheThread.start();
            }
        }).show();
    }

    /**
     * Parses the balance reply. A null reply, an unknown code or malformed JSON leaves the stored
     * balance and label unchanged.
     */
    private void handleGetUsableData(String backData) {
        if (backData != null) {
            try {
                JSONObject jsonobject_back = new JSONObject(backData);
                // getInt throws JSONException when code is missing or not numeric, which the catch
                // below only prints.
                int codeBack = jsonobject_back.getInt("code");
                switch (codeBack) {
                    // Code 100 marks the account fetch as successful, stores money as a string and
                    // refreshes the label with the matching unit.
                    case 100:
                        ParmUtil.isGetAccoutSucc=true;
                        String usableStr = jsonobject_back.getString("money");
                        getParam.setUsable(usableStr);
                        if(getParam.getUseVersionState()){
                            tv_usable.setText(getString(R.string.usable)+getParam.getUsable() +getString(R.string.show_state46));
                        }else{
                            tv_usable.setText(getString(R.string.usable)+getParam.getUsable() +getString(R.string.show_state45));
                        }

                        break;
                    // Code 107 only clears the success flag; the label keeps the previous balance.
                    case 107:
                        ParmUtil.isGetAccoutSucc=false;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static nested class with a weak reference, so queued messages do not keep a destroyed
     * fragment in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MeFragment> mWeakReference;
        /**
         * Holds only the latest 1001 payload; it is overwritten on each reply.
         */
        private String backData = null;

        public MyHandler(MeFragment fragment) {
            mWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment has been collected are dropped.
            if (mWeakReference.get() == null) {
                return;
            }
            MeFragment fragment = mWeakReference.get();
            if (fragment != null) {
                switch (msg.what) {
                    // 1001 carries the balance reply as a String in obj.
                    case 1001:
                        backData = (String) msg.obj;
                        Log.e("Me GET_USER_USABLE-->",backData);
                        fragment.handleGetUsableData(backData);
                        break;
                    // 1023, 1022 and 1020 are failures: each dismisses the loading dialog and
                    // shows a server, network or timeout message; any other code is ignored.
                    case 1023:
                        if (null != fragment.proDialog && fragment.proDialog.isShowing()) {
                            fragment.proDialog.dismiss();
                        }
                        fragment.getComm.showText(fragment.getString(R.string.error_connt_server));
                        break;
                    case 1022:
                        if (null != fragment.proDialog && fragment.proDialog.isShowing()) {
                            fragment.proDialog.dismiss();
                        }
                        fragment.getComm.showText(fragment.getString(R.string.error_networt));
                        break;
                    case 1020:
                        if (null != fragment.proDialog && fragment.proDialog.isShowing()) {
                            fragment.proDialog.dismiss();
                        }
                        fragment.getComm.showText(fragment.getString(R.string.response_timeout));
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages first keeps the Handler from touching views or the dialog after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (null != proDialog && proDialog.isShowing()) {
            proDialog.dismiss();
            proDialog = null;
        }
        // Each thread is interrupted and its field cleared; a thread that is sleeping ends in its
        // catch block without navigating.
        if (writeDbDataThread != null) {
            writeDbDataThread.interrupt();
            writeDbDataThread =null;
        }
        if (clearCacheThread != null) {
            clearCacheThread.interrupt();
            clearCacheThread =null;
        }
        if (setMachineThread != null) {
            setMachineThread.interrupt();
            setMachineThread =null;
        }
    }
}
