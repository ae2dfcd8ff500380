/*
 * Lets the user pick parts of a car template from the server, set cutting force, and send the
 * chosen parts to a cutter over Bluetooth or Wi-Fi. Server replies, machine text, link broadcasts
 * and worker-thread timers all reach MyHandler as message codes and run on the main thread. A cut
 * goes in this order: "GETVER;" is sent; a reply with "VER:" requests plt data; a code 100 reply
 * saves history and starts sendSelectPartPlt; that worker writes file1 and posts 10; message 10
 * streams file1. Force changes and tests share isSetOk and isRunning, which message 9 resets.
 */
package com.ixderex.phonecut;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.RequestOptions;
import com.ixderex.adapter.HorizontalGridViewPltAdapter;
import com.ixderex.data.NewCarIndexData;
import com.ixderex.data.SpClassPoint;
import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ClickSleep;
import com.ixderex.util.CommonTool;
import com.ixderex.util.CrashHandler;
import com.ixderex.util.GlideApp;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.RedPltFileToPoint;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.StatusBarUtil;
import com.ixderex.view.LoadingDialog;
import com.ixderex.view.MyDialog;
import com.ixderex.view.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

public class CarCutingActivity extends AppCompatActivity implements View.OnClickListener, CustomAdapt {
	private LinearLayout layout_back;
	private Button bt_cut, bt_force_less, bt_force_add, bt_test;
	private TextView tv_model, tv_size;
	private CheckBox cb_all_select;
	private EditText ed_force;
	private ImageView iv_car_view;
	private GridView plt_gridview;
	private HorizontalGridViewPltAdapter adapter;

	// 公共函数
	private CommonTool getComm;

	private ParmUtil getParam = new ParmUtil();

	private String appPathstr;
	/**
	 * Scratch list that receives whatever getComm.removeListLast returns for the cut history
	 * before it is copied back into getParam's list.
	 */
	private List<String> ListTemp = new ArrayList<String>();
	// 点击过快睡眠
	private ClickSleep mClickSleep = new ClickSleep();
	private Dialog proDialog;
	/**
	 * False from the start of a force change or test until message 9 arrives; while false, cut
	 * clicks are only logged and changeForce sends no command.
	 */
	private boolean isSetOk = true;
	/**
	 * True while a delay thread is pending, so further force clicks during the wait do not start a
	 * second timer or dialog; message 9 clears it.
	 */
	private boolean isRunning = false;
	/**
	 * Set by handlerGetCarPlt from the template extent. It picks the order of W and L in the size
	 * label and makes handlerModifiedFilmData swap X and Y.
	 */
	private boolean isBigSize = false;
	private int forceNum = 0;
	private Thread saveDataLocalThread;
	private NewCarIndexData newCarIndexData;
	private RedPltFileToPoint redPltFileToPoint = new RedPltFileToPoint();
	/**
	 * Part list shared by the grid adapter, the select-all box and the cut-file writer; each
	 * entry's select flag decides whether its points are cut.
	 */
	private List<SpClassPoint> spClassPoints = new ArrayList<>();
	private MyHandler mHandler;
	private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
	private Thread sendFileThread;
	/**
	 * Tracks the select-all direction. The grid item click clears it when a single part is
	 * deselected.
	 */
	private boolean isAllSelect = false;
	private boolean isHaveSelect = false;
	private Thread setDelayTimeThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registration comes before validateAppStatus so protectApp's finishAllActivity also
		// covers this screen; onCreate still continues with layout and setup after protectApp
		// returns.
		AppManager.getAppManager().addActivity(this);
		validateAppStatus();
		setContentView(R.layout.activity_car_cutting);
		// initParm must run before initView, because initView may call getCarPlt, which passes
		// mHandler to the server request.
		initParm();
		initView();
		registerBoradcastReceiver();
	}
	private boolean isInpage = true;
	private int usableNum = 0;
	/**
	 * 获取公共参数
	 */
	private void initParm() {
		// Internal files directory holding the statistics, history, cut_time and file1 files
		// written below.
		appPathstr = getFilesDir().toString();
		CrashHandler.getInstance().init(getApplicationContext(), this);
		// 沉浸式状态栏
		StatusBarUtil.setRootViewFitsSystemWindows(this, true);
		StatusBarUtil.setTranslucentStatus(this);
		getComm = new CommonTool(this);
		// Handler keeps only a weak reference to this activity, so queued messages do not hold a
		// finished screen.
		mHandler = new MyHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		isInpage = true;
		// Points the shared receiver thread at this screen's handler, whose case 6 passes machine
		// text to handleMachineData. "GETVF;" asks the machine for its current values so the force
		// box is refreshed on each return to the screen.
		if (ParmUtil.isConnectBle ||  ParmUtil.isConnectWifi) {
			ReceiverDevicesThread.getInstance().setHandler(mHandler);
			getComm.sendCmd("GETVF;");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// While false, the handler drops link and machine messages (codes below 9), as the comment
		// in handleMessage describes.
		isInpage = false;
	}

	/**
	 * 初始化页面
	 */
	@SuppressWarnings("unchecked")
	private void initView() {
		bt_cut = findViewById(R.id.bt_cut);
		bt_force_less = findViewById(R.id.bt_force_less);
		bt_force_add = findViewById(R.id.bt_force_add);
		bt_test = findViewById(R.id.bt_test);
		ed_force = findViewById(R.id.ed_force);
		tv_model = findViewById(R.id.tv_model);
		layout_back = findViewById(R.id.layout_back);
		ed_force = findViewById(R.id.ed_force);
		iv_car_view = findViewById(R.id.iv_car_view);
		plt_gridview = findViewById(R.id.plt_gridview);
		cb_all_select = findViewById(R.id.cb_all_select);
		tv_size = findViewById(R.id.tv_size);

		cb_all_select.setOnClickListener(this);
		bt_cut.setOnClickListener(this);
		bt_force_less.setOnClickListener(this);
		bt_force_add.setOnClickListener(this);
		bt_test.setOnClickListener(this);
		layout_back.setOnClickListener(this);
		// Only the first entry of the passed data list is used. If the extras or the "data" entry
		// are missing, newCarIndexData stays null and no template is requested, leaving the grid
		// empty.
		try {
			Bundle bundle = getIntent().getExtras();
			newCarIndexData = (NewCarIndexData) bundle.getSerializable("data");
			tv_model.setText(newCarIndexData.getData().get(0).getName());
			GlideApp.with(this).load(newCarIndexData.getData().get(0).getQn_image()).apply(new RequestOptions().placeholder(R.mipmap.no_preview2).dontAnimate()).into(iv_car_view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (newCarIndexData != null) {
			getCarPlt(newCarIndexData.getData().get(0).getQn_plt());
		}

	}

	/**
	 * 获取车模板图案
	 */
	private void getCarPlt(String qn_plt) {
		// This dialog is closed by the handler when a 1038, 1020, 1022 or 1023 message arrives.
		proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading) + "...", true);
		proDialog.show();
		getNewOrder.getCarPlt(mHandler, qn_plt);
	}

	/**
	 * 处理点击切割事件
	 */
	private void handleClickCutModel(){
		// Checks in turn that no timer is pending, at least one part is selected, a link is up and
		// the machine matches the user. Only then is "GETVER;" sent; the actual cut starts when
		// the machine's "VER:" reply reaches handleMachineData.
		if (isSetOk) {
			isHaveSelect = false;
			if (spClassPoints !=null && spClassPoints.size()>0){
				for (int i = 0; i < spClassPoints.size(); i++) {
					if(spClassPoints.get(i).getSelect()){
						isHaveSelect = true;
					}
				}
			}
			if(isHaveSelect){
				if (ParmUtil.isConnectWifi ||  ParmUtil.isConnectBle) {
					if (ParmUtil.isNowMatchUser) {
						// 判断次数
						try {
							// The parsed count is kept in usableNum and decremented after a
							// successful download. A count from 1 to 10 only triggers a warning. A
							// parse failure is ignored, leaving usableNum at its previous value.
							usableNum = Integer.parseInt(getParam.getUsable());
							if (getParam.getUseVersionState() && usableNum < 11
									&& usableNum > 0){
								getComm.showText(getString(R.string.show_state78)
										+ String.valueOf(usableNum)
										+ getString(R.string.show_state46));
							}
						} catch (Exception e) {
						}
						// 防止不小心的连点操作
						if (!mClickSleep.isRuning()) {
							// ClickSleep blocks a second request for 5000 ms, so a double tap does
							// not start two downloads.
							getComm.sendCmd("GETVER;");
							mClickSleep.runWithTime(5000);
						} else {
							getComm.showText(getString(R.string.show_state80));
						}
					} else {
						getComm.showText(getString(R.string.tip_no_match_machine));
					}
				} else {
					// With no link, the message and the connect dialog follow the saved Bluetooth
					// or Wi-Fi preference.
					if (getParam.getBleState()) {
						getComm.showText(getString(R.string.tip_ble_disconnect));
					} else {
						getComm.showText(getString(R.string.tip_wifi_disconnect));
					}
					getComm.showConnDeviceDialog(getParam.getBleState());
				}
			} else {
				getComm.showText(getString(R.string.select_cut_part));
			}

		} else {
			Log.e("Force set", "setting...");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_cut://立即切割
				handleClickCutModel();
				break;
			case R.id.bt_force_less:
				// Force buttons do nothing while neither link is up.
				if (ParmUtil.isConnectWifi ||  ParmUtil.isConnectBle) {
					changeForce(false);
				}
				break;
			case R.id.bt_force_add:
				if (ParmUtil.isConnectWifi ||  ParmUtil.isConnectBle) {
					changeForce(true);
				}
				break;
			case R.id.bt_test://测试
				if (ParmUtil.isConnectWifi ||  ParmUtil.isConnectBle) {
					// The test command is only sent when no timer is pending. isSetOk is cleared
					// here and sendForceDelay(true) holds it for 3 s.
					if (isSetOk) {
						getComm.sendCmd("THCT;");
						isSetOk = false;
						sendForceDelay(true);
					}
				}
				break;
			case R.id.layout_back:
				finish();
				break;
			case R.id.cb_all_select://全选
				// isAllSelect, not the box's checked state, decides whether every part is selected
				// or cleared; the grid's item click resets both when a part is deselected.
				if(spClassPoints !=null){
					if(!isAllSelect){
						isAllSelect = true;
						for (int i = 0; i < spClassPoints.size(); i++) {
							spClassPoints.get(i).setSelect(true);
						}
					} else {
						isAllSelect = false;
						for (int i = 0; i < spClassPoints.size(); i++) {
							spClassPoints.get(i).setSelect(false);
						}
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 更改使用力度
	 *
	 * @param isAdd 是否增加
	 */
	private void changeForce(boolean isAdd) {
		// Starts from ParmUtil.nowForce as last reported by the machine, not from the text box.
		// For example, 320 becomes 330 and "THCF330;" is sent. Raising only happens below 1000 and
		// lowering only above 10. A non-numeric nowForce skips the send.
		if (isSetOk) {
			try {
				forceNum = Integer.parseInt(ParmUtil.nowForce);
				if (isAdd) {
					if (forceNum < 1000){
						forceNum = forceNum + 10;
					}
				} else {
					if (forceNum > 10){
						forceNum = forceNum - 10;
					}
				}
				ed_force.setText(String.valueOf(forceNum));
				ed_force.setSelection(ed_force.length());
				String sendCode = "THCF" + String.valueOf(forceNum) + ";";
				getComm.sendCmd(sendCode);
			} catch (Exception e) {
			}
		}
		// Runs even when isSetOk was already false. If a timer is already pending, this call only
		// keeps isSetOk false.
		sendForceDelay(false);
	}

	/**
	 * Blocks further force, test and cut actions behind a loading dialog for 3000 ms (test) or
	 * 1800 ms (force change). The worker thread then posts message 9, which clears the dialog and
	 * both flags on the main thread.
	 */
	private void sendForceDelay(final boolean isTest) {
		if (ParmUtil.isConnectWifi ||  ParmUtil.isConnectBle) {
			isSetOk = false;
			if (!isRunning) {
				proDialog = LoadingDialog.getLoadingDialog(this, "......", false);
				proDialog.show();
				isRunning = true;
				setDelayTimeThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if(isTest){
								Thread.sleep(3000);
							} else {
								Thread.sleep(1800);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The message is handled on the main thread, so the dialog and flags are
						// touched there rather than on this worker.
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
	 * Ignores the requested value and always locks the screen to portrait.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		//不让横屏
		super.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Writes each of getParam's three lists to its own file under appPathstr, one entry per line
	 * with CRLF endings in UTF-8, replacing the previous file. A null or empty list deletes its
	 * file instead.
	 */
	private void saveValueState() {
		if (getParam.getCutProduct() != null
				&& getParam.getCutProduct().size() > 0) {
			try {
				File saveFile = new File(appPathstr, "statistics");
				FileOutputStream outStream = new FileOutputStream(saveFile);
				OutputStreamWriter writer = new OutputStreamWriter(outStream,
						"UTF-8");
				for (int i = 0; i < getParam.getCutProduct().size(); i++) {
					writer.write(getParam.getCutProduct().get(i));
					writer.write("\r\n");
				}
				writer.flush();
				writer.close();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			getParam.deleteFile(appPathstr, "statistics");
		}

		if (getParam.getCutHistoryRecode() != null
				&& getParam.getCutHistoryRecode().size() > 0) {
			try {
				File saveFile = new File(appPathstr, "history");
				FileOutputStream outStream = new FileOutputStream(saveFile);
				OutputStreamWriter writer = new OutputStreamWriter(outStream,
						"UTF-8");
				for (int i = 0; i < getParam.getCutHistoryRecode().size(); i++) {
					writer.write(getParam.getCutHistoryRecode().get(i));
					writer.write("\r\n");
				}
				writer.flush();
				writer.close();
				outStream.close();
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
				File saveFile = new File(appPathstr, "cut_time");
				FileOutputStream outStream = new FileOutputStream(saveFile);
				OutputStreamWriter writer = new OutputStreamWriter(outStream,
						"UTF-8");
				for (int i = 0; i < getParam.getCutTime().size(); i++) {
					writer.write(getParam.getCutTime().get(i));
					writer.write("\r\n");
				}
				writer.flush();
				writer.close();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			getParam.deleteFile(appPathstr, "cut_time");
		}
	}

	/**
	 * Main-thread dispatcher for every code used here: 0/1 Bluetooth link, 3 Wi-Fi lost, 6 machine
	 * text, 9 timer done, 10 file ready, 1009 plt-data reply, 1038 template reply, 1020/1022/1023
	 * request errors.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<CarCutingActivity> mWeakReference;

		public MyHandler(CarCutingActivity mActivity) {
			mWeakReference = new WeakReference<CarCutingActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages queued before the activity was collected are dropped here.
			if (mWeakReference == null || mWeakReference.get() == null) {
				return;
			}
			final CarCutingActivity mainActivity = mWeakReference.get();
			if (mainActivity != null) {
				// Link and machine news (codes below 9) that arrive between onStop and onResume are
				// discarded. What 9, which clears isSetOk, the cut file and the server replies are
				// still handled unless the screen is finishing.
				if(mainActivity.isInpage || (msg.what >= 9 && !mainActivity.isFinishing())){
					switch (msg.what) {
						case 1:
							// Codes 0 and 1 come from stateChangeReceiver's Bluetooth link
							// broadcasts and update the shared connection flag.
							ParmUtil.isConnectBle = true;
							mainActivity.getComm.showText(
									mainActivity.getString(R.string.tip_ble_connected));
							break;
						case 0:
							ParmUtil.isConnectBle = false;
							mainActivity.getComm.showText(
									mainActivity.getString(R.string.tip_ble_close));
							break;
						case 3:
							ParmUtil.isConnectWifi = false;
							mainActivity.getComm.showText(
									mainActivity.getString(R.string.tip_wifi_close));
							break;
						case 6:
							// Machine text from the receiver thread; a null payload is ignored.
							String cmdType = (String) msg.obj;
							if (cmdType != null) {
								mainActivity.handleMachineData(cmdType);
							}
							break;
						case 9://定时器完成后
							// Clears the finished delay thread and reopens force, test and cut
							// actions.
							if (mainActivity.setDelayTimeThread != null) {
								mainActivity.setDelayTimeThread.interrupt();
								mainActivity.setDelayTimeThread = null;
							}
							if (mainActivity.proDialog != null
									&& mainActivity.proDialog.isShowing()) {
								mainActivity.proDialog.cancel();
							}
							mainActivity.isSetOk = true;
							mainActivity.isRunning = false;
							break;
						case 1009:
							// Reply to requestPltData, parsed as JSON by handleGetPltDataBackData.
							String pltData = (String) msg.obj;
							if (pltData != null) {
								mainActivity.handleGetPltDataBackData(pltData);
							}
							break;
						case 1038:
							// Template reply for getCarPlt; the loading dialog is closed before
							// parsing so a parse that shows nothing still clears it.
							if (mainActivity.proDialog != null
									&& mainActivity.proDialog.isShowing()) {
								mainActivity.proDialog.cancel();
							}
							String pltStr = (String) msg.obj;
							if(pltStr != null){
								mainActivity.handlerGetCarPlt(pltStr);
							}
							break;
						// Posted by handlerModifiedFilmData once file1 has been rewritten; the
						// send always uses that fixed path.
						case 10:
							mainActivity.sendFileToMachine(
									mainActivity.appPathstr + "/file1", mainActivity);
							break;
						// Request failures only close the dialog and show a message; no retry is
						// made.
						case 1020:
							if (mainActivity.proDialog != null
									&& mainActivity.proDialog.isShowing()) {
								mainActivity.proDialog.cancel();
							}
							mainActivity.getComm.showText(
									mainActivity.getString(R.string.response_timeout));
							break;
						case 1022:
							if (mainActivity.proDialog != null
									&& mainActivity.proDialog.isShowing()) {
								mainActivity.proDialog.cancel();
							}
							mainActivity.getComm.showText(
									mainActivity.getString(R.string.error_networt));
							break;
						case 1023:
							if (mainActivity.proDialog != null
									&& mainActivity.proDialog.isShowing()) {
								mainActivity.proDialog.cancel();
							}
							mainActivity.getComm.showText(
									mainActivity.getString(R.string.error_connt_server));
							break;
					}
				}
			}
		}
	}

	/**
	 * 获取机器返回数据
	 */
	private void handleMachineData(String cmdType) {
		// The checks are independent, so one reply can trigger more than one branch.
		if (cmdType.equals("BREAK;")) {// 走完一圈会收到
			Message msg = new Message();
			// Posted as code 3, which the handler treats as a lost Wi-Fi link.
			msg.what = 3;
			mHandler.sendMessage(msg);
		}
		// Clearing IsCutSuccess here lets the first later "OK" show the first-time message.
		if (cmdType.indexOf("VER:") != -1) {
			getParam.setIsCutSuccess(false);
			// ----------------------------进入生产模式------------------
			requestPltData();
		}

		// GETVF得到当前数值进行显示 V12 F320 或 V4 F20
		if (cmdType.indexOf("V") != -1
				&& cmdType.indexOf("F") != -1
				&& cmdType.indexOf(";") != -1) {
			String speedNum = cmdType.substring(cmdType.indexOf("V") + 1,
					cmdType.indexOf(";"));
			String forceNum = cmdType.substring(cmdType.indexOf("F") + 1,
					cmdType.length() - 1);
			ParmUtil.nowForce = forceNum;
			ParmUtil.nowSpeed = speedNum;
			this.forceNum = Integer.parseInt(ParmUtil.nowForce);
			ed_force.setText(forceNum);
			ed_force.setSelection(ed_force.length());
		}
		// FAIL;
		if (cmdType.equals("FAIL;") || cmdType.indexOf("FAIL") != -1) {
			getParam.setIsCutSuccess(true);
			getComm.showText(getString(R.string.show_state50));
		}
		// 显示切割完成
		if (cmdType.equals("OK;") || cmdType.indexOf("OK") != -1) {
			if (!getParam.getIsCutSuccess()) {
				getParam.setIsCutSuccess(true);
				getComm.showText(getString(R.string.show_state52));
			} else {
				getComm.showText(getString(R.string.cut_complete));
			}

		}
	}

	/**
	 * 请求图纸数据
	 */
	private void requestPltData() {
		// The loading dialog stays open until the reply is handled. Only the use-version flag
		// changes the request ("1" or "2"); the other fields are fixed.
		proDialog = LoadingDialog.getLoadingDialog(this,
				getString(R.string.show_state35) + "...", false);
		proDialog.show();
		if (getParam.getUseVersionState()){
			getNewOrder.getPltData(
					mHandler,
					getParam.getUser(),
					getParam.getToken(),
					"1",
					"其它" ,
					 "DIY",
					"150-80-A");
		} else {
			getNewOrder.getPltData(
					mHandler,
					getParam.getUser(),
					getParam.getToken(),
					"2",
					"其它",
					"DIY",
					"150-80-A");
		}
	}

	/**
	 * 获取车模板图案数据
	 */
	private void handlerGetCarPlt(String cuttingString){
		// Replaces spClassPoints with the parser's list, then moves the points so the smallest X
		// and Y become the origin and mirrors them, before measuring and showing the grid.
		spClassPoints.clear();
		redPltFileToPoint.getCuttingString(cuttingString);
		spClassPoints = redPltFileToPoint.getSpClassPoints();
		if(spClassPoints != null && spClassPoints.size()>0){
			// Min and max must be computed first, because OffsetOrigin is given the minimum X and
			// Y from them.
			redPltFileToPoint.setPointMinMax();
			// 对坐标进行处理使其满足机器要求：消除边距，当前沿x轴镜像
			redPltFileToPoint.OffsetOrigin(
					redPltFileToPoint.getPointMinX(),
					redPltFileToPoint.getPointMinY());
			redPltFileToPoint.DataMirror(0, 1);
			// The template counts as big when its X extent is 4401 units or more, or its Y extent
			// is 7601 or more. Either case swaps the label and later the axes.
			if (redPltFileToPoint.getMaxXLenght() < 4401) {
				if (redPltFileToPoint.getMaxYLenght() < 7601) {// 都小于，适合正切
					isBigSize = false;
				} else {// 长度不行，适合横切
					isBigSize = true;
				}
			} else {// 宽度不行，适合横切
				isBigSize = true;
			}
			// 保留两位小数
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			// Units are divided by 40 for the mm label: 4400 units shows as 110 mm and 7600 as 190
			// mm, the largest extents that stay not big.
			String xLength = nf.format((float) redPltFileToPoint.getMaxXLenght()/40);
			nf.setMaximumFractionDigits(2);
			String yLength = nf.format((float) redPltFileToPoint.getMaxYLenght()/40);
			// For a big template, the Y extent is labelled W and the X extent L; otherwise the
			// reverse.
			if(isBigSize){
				tv_size.setText("W:" +yLength +"mm  L:" + xLength + "mm");
			} else {
				tv_size.setText("W:" +xLength +"mm  L:" + yLength + "mm");
			}
			showPltGridView(spClassPoints, redPltFileToPoint.getMaxXLenght(),redPltFileToPoint.getMaxYLenght());
		}
	}


	// dp转px
	public static int dip2px(Context context, float dipValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * density + 0.5f);
	}

	/**
	 * 展示gridview
	 */
	private void showPltGridView(final List<SpClassPoint> spClassPoints, int maxLength, int maxWidth ){
		final int gridViewWidth = dip2px(this, 75);// item宽
		final int  gridViewHeight= dip2px(this, 100);// item高
		int gridViewItemSpacing = dip2px(this, 15);// item之间的间隙
		// 计算总长度
		int allWidth = (gridViewWidth + gridViewItemSpacing)*spClassPoints.size();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		plt_gridview.setLayoutParams(params);
		plt_gridview.setLayoutParams(params);
		// 设置GirdView布局参数
		plt_gridview.setColumnWidth(gridViewWidth);//单元格宽度
		plt_gridview.setHorizontalSpacing(gridViewItemSpacing);//单元格之间水平间距
		plt_gridview.setStretchMode(GridView.NO_STRETCH);
		plt_gridview.setNumColumns(spClassPoints.size());//列数等于list个数
		adapter = new HorizontalGridViewPltAdapter(this,spClassPoints, maxLength, maxWidth, gridViewWidth,gridViewHeight);
		plt_gridview.setAdapter(adapter);
		// Tapping a part toggles its flag. Deselecting also clears the select-all state and box,
		// so the box never stays ticked with a part cleared.
		plt_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if(!spClassPoints.get(i).getSelect()){
					spClassPoints.get(i).setSelect(true);
				} else {
					spClassPoints.get(i).setSelect(false);
					isAllSelect = false;
					cb_all_select.setChecked(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
			// Back simply finishes the screen and consumes the key.
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * 注册广播
	 */
	private void registerBoradcastReceiver() {
		// Registered in onCreate and unregistered in onDestroy, so Bluetooth link changes are
		// reported for the whole life of the screen.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(stateChangeReceiver, filter);
	}

	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each link event is turned into handler code 0 (disconnected) or 1 (connected) rather
			// than handled here.
			String changeAction = intent.getAction();
			if (changeAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
			} else if (changeAction.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * 验证软件状态
	 */
	private void validateAppStatus() {
		// A missing manager or status -1 sends the app back to the splash screen. Status 1 only
		// reapplies the language setting.
		if (AppStatusManager.getInstance() != null) {
			int appStatus = AppStatusManager.getInstance().getAppStatus();
			if (appStatus == -1) { // 非正常启动状态
				// 退出应用程序，跳转到闪屏页面进行初始化操作
				protectApp();
			} else { // 正常启动状态

				if (appStatus == 1) {

					getParam.initLanguageState(this);
				}
			}
		} else { // app销毁另外情况：如销毁当前activity，回到SplashActivity时min状态
			protectApp();
		}
	}
	/**
	 * 保护app
	 */
	private void protectApp() {
		// 退出所有Activity
		AppManager.getAppManager().finishAllActivity();
		// Closes every registered activity, then opens the splash screen and finishes this one.
		Intent intent = new Intent(CarCutingActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * 发送数据给机器
	 */
	private void sendFileToMachine(final String path, Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		final View show_window = inflater.inflate(R.layout.send_file_dialog,
				null);
		final RoundProgressBar mRoundProgressBar = show_window
				.findViewById(R.id.roundProgressBar2);
		final MyDialog mMyDialog = new MyDialog(activity, 0, 0,
				show_window, R.style.MyDialogOne);
		mMyDialog.setCancelable(true);
		mMyDialog.show();

		sendFileThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(ParmUtil.isConnectWifi ||  ParmUtil.isConnectBle ) {
						FileInputStream fis= new FileInputStream(path);
						// available() on the freshly opened file is used as the total size for the
						// progress maximum.
						int FileByteNum = fis.available();
						byte[] bt = new byte[128];
						int len, sendLen = 0;
						mRoundProgressBar.setMax(FileByteNum);
						// Sends 128-byte chunks with a 50 ms pause after each. For example, a
						// 1000-byte file goes as seven full chunks and one of 104 bytes.
						while ((len = fis.read(bt)) > 0) {
							sendLen = sendLen + len;
							if (getParam.getBleState()) {
								if (ParmUtil.bleOs != null) {
									ParmUtil.bleOs.write(bt, 0, len);
									ParmUtil.bleOs.flush();
								}
							} else {
								if (ParmUtil.wifiOs != null) {
									ParmUtil.wifiOs.write(bt, 0, len);
									ParmUtil.wifiOs.flush();
								}
							}
							mRoundProgressBar.setProgress(sendLen);
							Thread.sleep(50);
						}
						fis.close();
						// The dialog is only closed on the worker after the whole file is sent. An
						// exception is just printed.
						mMyDialog.cancel();
						if (sendFileThread != null) {
							sendFileThread.interrupt();
							sendFileThread = null;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		sendFileThread.start();
	}

	/**
	 *	处理获取的图纸数据
 	 */
	private void handleGetPltDataBackData(String backData) {
		// Only a code 100 reply whose data is not one of the two literal error replies counts as
		// success. The file sent is then built from spClassPoints, not from this data. A missing
		// code makes the switch throw, and the catch only closes the dialog.
		if (backData != null) {
			try {
				JSONObject jsDataString = JSONObject.parseObject(backData);
				switch(jsDataString.getInteger("code")){
					case 100:
						String pltDataString = jsDataString.getString("data");
						// 服务器正确返回图纸数据
						if (pltDataString.equals("{\"name\":\"getpltdata\",\"return\":\"file does not exist\"}")) {// 服务器认为文件不存在
							if (proDialog != null && proDialog.isShowing()) {
								proDialog.cancel();
							}
							getComm.showText(getString(R.string.error_model_unexit));
							// 您下载的版本不足
						} else if (pltDataString.equals("{\"name\":\"getpltdata\",\"return\":\"Insufficient Balance\"}")) {
							if (proDialog != null && proDialog.isShowing()) {
								proDialog.cancel();
							}
							getComm.showText(getString(R.string.error_insufficient_downloads));
						} else {// 正常获取到了数据，不知道是非法还是合法数据
							// 处理历史记录,保持列表中最多数据容量
							ListTemp.clear();
							// The history list is replaced in place by removeListLast's result, so
							// getParam keeps the same list object.
							ListTemp = getComm.removeListLast(getParam.getCutHistoryRecode());
							getParam.getCutHistoryRecode().clear();
							getParam.getCutHistoryRecode().addAll(ListTemp);
							Calendar calendar = Calendar.getInstance();
							// Calendar months are zero-based, hence the +1. Month and day are not
							// zero-padded.
							String dayStr = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
							getParam.getCutTime().add(dayStr);
							// 型号-汽车品牌对比-是否自己设计的模板
							getParam.getCutProduct().add("150-80-A" + "<" + "DIY" + ">");
							// All three record files are rewritten before the cut file is built,
							// so the record stands even if sending later fails.
							saveValueState();
							// 非适用版本则需要减少次数
							if (getParam.getUseVersionState()) {
								// Decrements the count read when the cut was clicked and stores it
								// back as text.
								usableNum--;
								getParam.setUsable(String.valueOf(usableNum));
							}
							String filePath = appPathstr + "/file1";
							sendSelectPartPlt(spClassPoints,filePath);
						}
						break;
					case 107:
						if (proDialog != null && proDialog.isShowing()) {
							proDialog.cancel();
						}
						getComm.showText(getString(R.string.login_info_expired));
						break;
					default:
						if (proDialog != null && proDialog.isShowing()) {
							proDialog.cancel();
						}
						break;
				}
			} catch (Exception e) {
				if (proDialog != null && proDialog.isShowing()) {
					proDialog.cancel();
				}
			}
		}
	}


	/**
	 * Bounds and extents filled by getMaxMin and read by DataMirror and the cut-file writer.
	 */
	private int areaMinX,areaMaxX, areaMinY,areaMaxY;
	private int MaxXLenght , MaxYLenght;
	/**
	 * 获取模板四个极值点
	 */
	private void getMaxMin(){
		// 获取选中模板矩阵四个极值极值点坐标
		areaMinX = areaMaxX = areaMinY = areaMaxY = MaxXLenght = MaxYLenght = -1;
		// 初始化最大最小值，
		if(spClassPoints!=null && spClassPoints.size()>0){
			for(int i=0; i<spClassPoints.size(); i++){
				for(int j=0; j<spClassPoints.get(i).getPointList().size(); j++){
					int X = spClassPoints.get(i).getPointList().get(j).getX();
					int Y = spClassPoints.get(i).getPointList().get(j).getY();
					// -1 in all four bounds marks that no point has been seen yet, so the first
					// point seeds them.
					if(areaMaxX==-1 && areaMinX==-1 && areaMaxY==-1 && areaMinY==-1){// 初始化
						areaMinX = X;
						areaMaxX = X;
						areaMinY = Y;
						areaMaxY = Y;
					} else {// 后续比较
						areaMaxX = Math.max(X, areaMaxX);
						areaMaxY = Math.max(Y, areaMaxY);
						areaMinX = Math.min(X, areaMinX);
						areaMinY = Math.min(Y, areaMinY);
					}
				}
			}
		}

		// With no points, all bounds stay -1 and both extents come out as 0.
		MaxYLenght = areaMaxY - areaMinY;//图纸初始Y方向长度
		MaxXLenght = areaMaxX - areaMinX;//图纸初始X方向长度
	}

	/**
	 * 数据镜像
	 * X
	 * Y
	 */
	public void DataMirror(int X, int Y)
	{
		if(spClassPoints !=null && spClassPoints.size()>0){
			for(int i = 0; i < spClassPoints.size(); i++)
			{
				for(int j = 0; j < spClassPoints.get(i).getPointList().size(); j++)
				{
					// X镜像
					if (X == 1)
					{

						int z_x = MaxXLenght -
								spClassPoints.get(i).getPointList().get(j).getX();
						spClassPoints.get(i).getPointList().get(j).setX(z_x);
					}
					// Y镜像
					if (Y == 1)
					{
						int z_y = MaxYLenght -
								spClassPoints.get(i).getPointList().get(j).getY();
						spClassPoints.get(i).getPointList().get(j).setY(z_y);
					}
				}
			}
		}

	}
	/**
	 * 发送选择的部分模板
	 */
	private void sendSelectPartPlt(final List<SpClassPoint> newSpClassPoints,final String save_local_path){
		// Runs on a worker so building and reworking the file stays off the main thread.
		// handlerModifiedFilmData is called on this same worker and reports back only through
		// message 10.
		saveDataLocalThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File saveFile = new File(save_local_path);
					FileOutputStream outStream = new FileOutputStream(saveFile);
					OutputStreamWriter writer = new OutputStreamWriter(outStream, "UTF-8");
					String strData = "";
					// The text starts with "IN;" and ends with "SP0;", with an "SP" line per part
					// type in between.
					strData += "IN;\r\n";
					// 获取选中模板矩阵四个极值极值点坐标
					getMaxMin();
					for (int k = 0; k < newSpClassPoints.size(); k++) {// 所有层
						// Types 0–9 emit a matching SP line. Any other type emits none, and its
						// points still follow.
						switch (newSpClassPoints.get(k).getType()){
							case 0:
								strData += "SP0;\r\n";
								break;
							case 1:
								strData += "SP1;\r\n";
								break;
							case 2:
								strData += "SP2;\r\n";
								break;
							case 3:
								strData += "SP3;\r\n";
								break;
							case 4:
								strData += "SP4;\r\n";
								break;
							case 5:
								strData += "SP5;\r\n";
								break;
							case 6:
								strData += "SP6;\r\n";
								break;
							case 7:
								strData += "SP7;\r\n";
								break;
							case 8:
								strData += "SP8;\r\n";
								break;
							case 9:
								strData += "SP9;\r\n";
								break;
						}
						// Unselected parts keep their SP line but contribute no points.
						if(newSpClassPoints.get(k).getSelect()){
							for (int j = 0; j < newSpClassPoints.get(k).getPointList().size(); j++){
								// A point flagged 'U' is written as a pen-up move and any other
								// flag as pen-down.
								strData += newSpClassPoints.get(k).getPointList().get(j).getPD() == 'U' ? "PU" : "PD";// 是u抬刀，是D落刀
								strData += newSpClassPoints.get(k).getPointList().get(j).getX() + " ";
								// Y使用镜像, written out so the parts themselves stay as shown
								strData += (MaxYLenght - newSpClassPoints.get(k).getPointList().get(j).getY()) + ";";
								strData += "\r\n";
							}
						}

					}
					strData += "SP0;\r\n";
					writer.write(strData);
					writer.flush();
					writer.close();
					outStream.close();
					// The file is read back as text and reworked, and the result overwrites the
					// same path.
					handlerModifiedFilmData(getParam.readToText(save_local_path));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (saveDataLocalThread != null) {
						saveDataLocalThread.interrupt();
						saveDataLocalThread = null;
					}
				}
			}
		});
		saveDataLocalThread.start();
	}

	/**
	 * 修正图纸数据处理
	 */
	private void handlerModifiedFilmData(String strTemp) {
		// Uses a fresh parser so the template parser behind the grid is untouched.
		RedPltFileToPoint mRead2Point = new RedPltFileToPoint();
		try {
			mRead2Point.getCuttingString(strTemp);
			mRead2Point.setPointMinMax();
			// The two mirror settings are applied independently, so both can be on at once.
			if (getParam.getXmirrorState()) {// 是否x轴镜像
				mRead2Point.DataMirror(0,1);
			}
			if (getParam.getYmirrorState()) {// 是否Y轴镜像
				mRead2Point.DataMirror(1, 0);
			}

			// Big templates get X and Y swapped before the 5 mm offset, matching the swapped W/L
			// label.
			if (isBigSize) {//宽度大
				mRead2Point.getMaxXLenght();
				mRead2Point.getMaxYLenght();
				mRead2Point.ExChangeXY();
			} else {//长度大
				mRead2Point.getMaxYLenght();
				mRead2Point.getMaxXLenght();
			}
			mRead2Point.Offset5mm();
			// 输出点的坐标。生成PLT文件
			String strData = mRead2Point.OutputNowPLTData();
			if(proDialog!=null && proDialog.isShowing()){proDialog.cancel();}
			String filePath = appPathstr+"/file1";
			File saveFile = new File(filePath);
			// The old file is deleted and rewritten from the regenerated text, using the platform
			// default charset.
			if(saveFile.exists()){
				saveFile.delete();
			}
			FileOutputStream outStream = new FileOutputStream(saveFile);
			outStream.write(strData.getBytes());
			outStream.close();
			// Only posted after a successful write; on any exception the send never starts.
			Message msg = new Message();
			msg.what = 10;
			mHandler.sendMessage(msg);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
		isInpage = false;
		// Drops queued timer, file-ready and reply messages so none run against the destroyed
		// screen.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(stateChangeReceiver);
	}

	/**
	 * 进行横编转换
	 */
	@Override
	public boolean isBaseOnWidth() {
		// False makes the screen adapt to height rather than width, against the 750 dp given
		// below.
		return false;
	}
	/**
	 * 进行横编转换
	 */
	@Override
	public float getSizeInDp() {
		return 750;
	}
}
