/*
 * Lets the user load a photo from the camera, the gallery, a picked URL or a phone-side upload
 * page, then place it by dragging and pinching over a template. It composites the photo at print
 * resolution and sends it as Base64 JPEG to a UV printer on the local network, and also finds that
 * printer by probing the Wi-Fi subnet, runs test prints and ink cleaning, and shows a QR code for
 * the upload server. Each touch updates two matrices in step: one for the on-screen view and one
 * in 1181x2244 print pixels, linked by scaleNumX and scaleNumY. Network helpers, the upload
 * server, the timeout timer and the Bluetooth receiver report back through MyHandler message
 * codes. Layout must finish first: the mIv4 layout listener measures the view, computes the scale
 * factors and only then posts message 15, which loads the selected picture and the template.
 */
package com.ixderex.phonecut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.WriterException;
import com.google.zxing.encoding.QRCodeEncoder;
import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ClickSleep;
import com.ixderex.util.CommonTool;
import com.ixderex.util.CrashHandler;
import com.ixderex.util.GlideApp;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.PictureServerDataUtil;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.StatusBarUtil;
import com.ixderex.util.UploadServer;
import com.ixderex.util.WifiAdmin;
import com.ixderex.view.BottomMenu;
import com.ixderex.view.CustomEditTextIpDialog;
import com.ixderex.view.LoadingDialog;
import com.ixderex.view.MyDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 定制打印图片的活动
 */
public class CustomPicUvActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener, ViewTreeObserver.OnPreDrawListener, OnTouchListener {
	/**
	 * Single dispatcher for every asynchronous result; it is created in initParm and must exist
	 * before the upload server, the layout listener and the receiver post to it.
	 */
	private MyHandler mHandler;
	private ImageView mIv4, mIv2;
	private ImageView mIv5;
	/**
	 * scaleBitmap is the loaded photo rescaled to print pixels (height 2244, or width 1181 when
	 * sideways); saveBitmapToFile draws it through endMatrix2. tempBitmap is reused for the blank
	 * template image and for the composited photo.
	 */
	private Bitmap tempBitmap, scaleBitmap;
	private ViewGroup.LayoutParams lp;
	private RelativeLayout relativeLayout1;
	/**
	 * scaleNumX and scaleNumY are print pixels per view pixel, set once mIv4 has been measured.
	 * scaleNum is reused both for the template fit and for the final photo fit. The preview
	 * numbers come from the model size and shrink the template.
	 */
	private float scaleNum, scaleNumX, scaleNumY, xScalePreviewNum, yScalePreviewNum;
	private CommonTool getComm;
	private Button bt_upload;
	private LinearLayout LinearLayout_add, LinearLayout_back;
	private String photoPath, picStr;
	/**
	 * rotateNum cycles 0, 90, 180, 270 and back to 0. width and height hold the measured size of
	 * mIv4 and stay 0 until the first layout pass.
	 */
	private int rotateNum = 0, height = 0, width = 0;;
	private float displayWidth, displayHeight; // 显示出来的图片的宽高
	/**
	 * Size of getUrlBitmap, which showAdaptiveImgIV4 divides into the view size to fit the
	 * template.
	 */
	private float bitmapWidth, bitmapHeight;
	/**
	 * Matrix built by showAdaptiveImgIV4 to scale and centre the template in mIv4.
	 */
	private Matrix avatarMatrix;
	/**
	 * localIp holds the subnet prefix ending in a dot, for example "192.168.1."; indexIp is the
	 * address being probed.
	 */
	private String localIp, indexIp;
	private BottomMenu menuWindow;
	public static final String SAVED_IMAGE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(); // 照片保存的路径
	private String[] permissions = new String[]{
			Manifest.permission.CAMERA};
	private MyDialog mMyDialog;// 二维码弹窗
	/**
	 * One loading dialog is shared by every operation. Starting a new operation replaces the
	 * reference, so the handlers dismiss whichever one was shown last.
	 */
	private Dialog proDialog;
	private Button bt_photo, bt_preview, bt_send_file, bt_rotate_pic, bt_photo_gallery, bt_auto_get, bt_print_test, bt_clear_ink;
	private TextView tv_target_ip;
	private WifiAdmin mWifiAdmin;
	private UploadServer mUploadServer;
	/**
	 * rotateBitmap is the latest full-size decoded photo and the source for each rotation. While
	 * it is null the rotate button does nothing.
	 */
	private Bitmap showBitmap, getUrlBitmap, rotateBitmap;
	public static final int MODE_NONE = 0; // 无触摸
	public static final int MODE_DRAG = 1; // 拖动
	public static final int MODE_SCALE = 2; // 缩放
	/**
	 * Touch state for onTouch. It is set on finger down, switched to scale by a second finger, and
	 * cleared when a finger lifts.
	 */
	private int MODE = MODE_NONE;
	/**
	 * View-space pair: startMatrix is the matrix at gesture start, and endMatrix is the result
	 * applied to mIv5 after every touch event.
	 */
	private Matrix startMatrix = new Matrix();
	private Matrix endMatrix = new Matrix();
	private PointF startPointF = new PointF();    // 按下的坐标
	private float distance; // 两触点的距离
	/**
	 * Print-space pair that mirrors the view pair in 1181x2244 pixel coordinates. endMatrix2 is
	 * what saveBitmapToFile uses to place the photo on the printed image.
	 */
	private Matrix startMatrix2 = new Matrix();
	private Matrix endMatrix2 = new Matrix();
	private PointF startPointF2 = new PointF();    // 按下的坐标
	private float scaleMultiple;
	/**
	 * Flipped by showPreview on each press; true means the template overlay is hidden.
	 */
	private boolean isPreview = false;
	private ParmUtil getParam = new ParmUtil();
	private PictureServerDataUtil getPic = new PictureServerDataUtil();
	private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
	@SuppressWarnings("unused")
	private boolean isCancle = false, isCheckOver = false;
	private Timer timer;
	/**
	 * 100 * 100 = 10000 ms, the 10 s subnet-scan timeout used by addCountDown.
	 */
	private long timeout = 100 * 100;
	private final int REQUEST_CODE_SCAN = 0;
	/**
	 * REQUEST_TAKE_PHOTO_CODE also serves as the request code for the camera permission in
	 * onCreate.
	 */
	private final int REQUEST_CODE_PHOTO_PICTURE = 110, REQUEST_TAKE_PHOTO_CODE = 111;
    /**
     * Filled from the task_id field by handlerCommitPrint.
     */
    private String taskId = "";
    @SuppressWarnings("unused")
	private boolean isFstAdd = true;
	/**
	 * Chooses the print mode sent with the upload: "2" for HD portrait, "1" for relief.
	 */
	private boolean isHdPrint = true;
	private CheckBox cb_hd, cb_relief;
	/**
	 * MyHandler drops every message while this is false. It is true from onResume until onStop or
	 * onDestroy.
	 */
	private boolean isInpage = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		AppManager.getAppManager().addActivity(this);
		// Runs before setContentView; if the app status check fails, protectApp finishes this
		// activity and restarts from SplashActivity.
		validateAppStatus();
		setContentView(R.layout.activity_custom_uv);
		// Order matters: initParm creates mHandler, getComm and mWifiAdmin, which initView's
		// listeners, the upload server, initState's layout listener and the receiver all rely on.
		initParm();
		initView();
		initUpLoadServer();
        initState();
        registerBoradcastReceiver();	    
        // The camera permission is requested up front because takePhoto does nothing unless it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_TAKE_PHOTO_CODE);
        }
	    
	}
	
	private void initParm(){
		// 全局异常捕获
        CrashHandler.getInstance().init(getApplicationContext(), this);
		StatusBarUtil.setRootViewFitsSystemWindows(this, true);
		StatusBarUtil.setTranslucentStatus(this);
		mWifiAdmin = new WifiAdmin(this);
		getComm = new CommonTool(this);
		mHandler = new MyHandler(this);
	}
	

	/**
	 * Screen adaptation for this activity is based on height, against a 750 dp design size.
	 */
	@Override
	public boolean isBaseOnWidth() {
		return false;
	}

	@Override
	public float getSizeInDp() {
		return 750;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isInpage = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isInpage = false;
	}

	/**
	 * 初始化添加上传文件服务器服务
	 */
	private void initUpLoadServer(){
		 // Port 8080 must match the address encoded in showQrCode. If start fails, the exception
		 // is printed and the activity carries on without the server; showQrCode then says so.
		 mUploadServer = new UploadServer(this, mHandler, 8080);
		 try {
			mUploadServer.start();
		} catch (IOException e) {
			 e.printStackTrace();
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		 LinearLayout_add = (LinearLayout) findViewById(R.id.LinearLayout_add);
		 bt_upload = (Button) findViewById(R.id.bt_upload);
		 LinearLayout_back = (LinearLayout) findViewById(R.id.layout_back);
		 bt_photo = (Button) findViewById(R.id.bt_photo);
		 bt_preview = (Button) findViewById(R.id.bt_preview);
		 bt_photo = (Button) findViewById(R.id.bt_photo);
		 bt_send_file = (Button) findViewById(R.id.bt_send_file);
		 bt_rotate_pic = (Button) findViewById(R.id.bt_rotate_pic);
		 bt_photo_gallery = (Button) findViewById(R.id.bt_photo_gallery);
		 bt_auto_get = (Button) findViewById(R.id.bt_auto_get);
		 bt_print_test = (Button) findViewById(R.id.bt_print_test);
		 bt_clear_ink = (Button) findViewById(R.id.bt_clear_ink);
		 relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);	 
		 mIv5 = (ImageView) findViewById(R.id.s5);
		 mIv4 = (ImageView) findViewById(R.id.s4);
		 mIv2 = (ImageView) findViewById(R.id.s2);
		 tv_target_ip = (TextView) findViewById(R.id.tv_target_ip);
		 cb_hd = (CheckBox) findViewById(R.id.cb_hd_portrait);
		 cb_relief = (CheckBox)findViewById(R.id.cb_relief);
		 // The two checkboxes act as a pair and start in the state given by isHdPrint.
		 if(isHdPrint){
			 cb_hd.setChecked(true);
	    	 cb_relief.setChecked(false);    		 
		 }else{
			 cb_relief.setChecked(true);
	    	 cb_hd.setChecked(false);    		 
		 }

		 // The view sizes follow the print layout's proportions. The photo area is 162x306 dp,
		 // about 0.53 wide per unit of height, matching 1181/2244, and the full canvas is 162 + 32
		 // = 194 dp, matching the 1417-pixel print width.
		 lp = relativeLayout1.getLayoutParams();
		 lp.width = dip2px(getApplicationContext(),194);// 画布（传的图）
		 lp.height = dip2px(getApplicationContext(),306);
		 relativeLayout1.setLayoutParams(lp);
		 
		 lp = mIv5.getLayoutParams();
		 lp.width = dip2px(getApplicationContext(),162);// 图片
		 lp.height = dip2px(getApplicationContext(),306);
		 mIv5.setLayoutParams(lp);
		 
		 lp = mIv4.getLayoutParams();
		 lp.width = dip2px(getApplicationContext(),162);
		 lp.height = dip2px(getApplicationContext(),306);
		 mIv4.setLayoutParams(lp);
		 
		 lp = mIv2.getLayoutParams();
		 lp.width = dip2px(getApplicationContext(),32);
		 lp.height = dip2px(getApplicationContext(),306);
		 mIv2.setLayoutParams(lp);
		 
		 LinearLayout_add.setOnClickListener(this);
		 LinearLayout_back.setOnClickListener(this);
		 bt_photo_gallery.setOnClickListener(this);
		 bt_auto_get.setOnClickListener(this);
		 bt_upload.setOnClickListener(this);
		 bt_photo.setOnClickListener(this);
		 bt_preview.setOnClickListener(this);
		 bt_send_file.setOnClickListener(this);
		 bt_rotate_pic.setOnClickListener(this);
		 bt_print_test.setOnClickListener(this);
		 bt_clear_ink.setOnClickListener(this);
		 cb_hd.setOnClickListener(this);
		 cb_relief.setOnClickListener(this);
	}
	
	/**
	 * 界面初始化数据
	 */
	private void initState(){
		if (getParam.getPrintIp() != null && getParam.getPrintIp().length() > 0) {
			tv_target_ip.setText("IP:" + getParam.getPrintIp() + "   190mm*120mm");
		} else {
			tv_target_ip.setText("IP:"  +  "   190mm*120mm");
		} 
		 // MATRIX scale type is required so that setImageMatrix in onTouch actually moves and
		 // zooms the photo.
		 mIv5.setDrawingCacheEnabled(true);
		 mIv5.setScaleType(ScaleType.MATRIX);
		 mIv5.setOnTouchListener(this);
		 mIv5.setBackgroundColor(Color.WHITE);
		 mIv4.setScaleType(ScaleType.MATRIX);

		 mIv4.setDrawingCacheEnabled(true);//缓存
		 // Runs once, after mIv4 has a real size; before that width and height are 0 and the
		 // ratios could not be computed.
		 mIv4.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {  
			 @Override  
			 public void onGlobalLayout() {  
			  width = mIv4.getWidth(); 
			  height = mIv4.getHeight();
			  // 打印区域像素尺寸 1181*2244 与显示控件尺寸的比例
			  try {
				  // For example, with mIv4 measured at 486x918 px, scaleNumX = 1181/486 ≈ 2.43 and
				  // scaleNumY = 2244/918 ≈ 2.44.
				  scaleNumX = Float.parseFloat(String.valueOf(1181.0f/width));
				  scaleNumY = Float.parseFloat(String.valueOf(2244.0f/height));
			} catch (NumberFormatException e) {
				 scaleNumX = Float.parseFloat(String.valueOf(1181.0f/width));
				 scaleNumX = Float.parseFloat(String.valueOf(2244.0f/height));
			}catch (Exception e) {
				 scaleNumX = Float.parseFloat(String.valueOf(1181.0f/width));
				 scaleNumX = Float.parseFloat(String.valueOf(2244.0f/height));			}
			  // Removed after the first call so that later layouts do not recompute the ratios or
			  // post message 15 again.
			  mIv4.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			  Message result = new Message();
			  // Message 15 loads ParmUtil.selectPicUrl, if set, and the template, both of which
			  // depend on width and height.
			  result.what = 15; 
			  mHandler.sendMessage(result);
			 }  
		  });
	}
	
	
	/**
	 * 根据分辨率把dp转换为实际像素
	 */
	public static int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel: 162 dp at density 2.75 gives 445.5 + 0.5, truncated to 446.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_upload: // 显示二维码
			showQrCode();
			break;
		case R.id.layout_back:// 返回
			finish();
			break;
		// Opens the gallery activity and finishes this one, so it does not stay on the back stack.
		case R.id.bt_photo_gallery:// 跳到详细图片列表的界面
        	Intent gallery = new Intent(this, PhotoGalleryActivity.class);
        	gallery.putExtra("IS_BACK_MAIN_POSITION", 2);
    		startActivity(gallery);
			finish();	
        	break;
        	
        // Selecting one checkbox clears the other, so they behave as a two-way choice.
        case R.id.cb_hd_portrait://高清人像
	        	isHdPrint = true;
	        	cb_hd.setChecked(true);
	    		cb_relief.setChecked(false);
        	break;
        case R.id.cb_relief://浮雕
        	isHdPrint = false;
        	cb_hd.setChecked(false);
    		cb_relief.setChecked(true);
        	break;
        	
		case R.id.bt_auto_get: // 获取目标设备ip
			autoGetIp();
			break;
		case R.id.LinearLayout_add:
			showInputIpDialog();
			break;
		case R.id.bt_photo:
			startGoPhoto();
			break;

		case R.id.bt_rotate_pic:// 旋转照片
			// rotateNum advances by 90 per tap and wraps from 270 to 0. rotatePic turns the
			// current image by a further 90 degrees each time and uses rotateNum only to pick
			// which axis to fit.
			if(rotateBitmap != null){
				if (rotateNum == 270) {
					rotateNum = 0;
				} else {
					rotateNum = rotateNum + 90;
				}
				rotatePic(rotateNum);
			}
			break;
			
		case R.id.bt_send_file:// 发送照片文件
			// A send needs a stored printer IP. After one send, mClickSleep runs for 5000 ms, and
			// taps while it reports running only show a busy message.
			if (getParam.getPrintIp() != null && getParam.getPrintIp().length() > 0) {
				if(!mClickSleep.isRuning()){
					savePicSendFile();
					mClickSleep.runWithTime(5000L);
				}else{
					getComm.showText(getString(R.string.show_state80));
				}				
			} else {
				getComm.showText(getString(R.string.show_result_tip7));
			}
			break;
		case R.id.bt_print_test:// 测试打印
			printTestStrips();
			break;
		case R.id.bt_preview:// 预览
			 showPreview();
			break;
		case R.id.bt_clear_ink:// 清墨
			inkClean();
			break;

		default:
			break;
		}
	}

	
	private void showInputIpDialog(){
		 // Any non-empty trimmed text is stored as the printer IP, both in memory and in
		 // preferences under "printIp"; empty text only shows a tip.
		 final CustomEditTextIpDialog  customDialog = new CustomEditTextIpDialog(this);
		 final EditText editText = (EditText) customDialog.getEditText();
		 customDialog.setOnSureListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					getComm.hideInput();
					String ip = editText.getText().toString().trim();
					if (ip != null && ip.length()> 0) {
						getParam.setPrintIp(ip);
						tv_target_ip.setText("IP:" + ip + "   190mm*120mm");
						getParam.setSharedPreferences(getApplicationContext(), "printIp", getParam.getPrintIp());
					} else {
						getComm.showText(getString(R.string.tip_input_empty));
					}
				}
			});
		 customDialog.setOnCanlceListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					customDialog.dismiss();
					getComm.hideInput();
				}
			});
		 customDialog.setTitle("IP:");
		 customDialog.show();
	}
	
	/**
	 * Used by the send-file button to ignore repeated taps for a short period.
	 */
	private ClickSleep mClickSleep = new ClickSleep();// 创建ClickSleep，用于按钮事件短时间内只有一次生效

	
	
	/**
	 * 清墨
	 */
	private void inkClean(){
		// Ink cleaning sends command "1" to printTestClearInkUV; printTestStrips sends "2" through
		// the same call. MyHandler case 18, labelled as the test-print and ink-clean result,
		// dismisses the dialog.
		if (getParam.getPrintIp() != null && getParam.getPrintIp().length() > 0) {
			proDialog = LoadingDialog.getLoadingDialog(CustomPicUvActivity.this, getString(R.string.show_state35) + "...",true);
			proDialog.show();
			getNewOrder.printTestClearInkUV(mHandler, "1", getParam.getPrintIp());
		} else {
			getComm.showText(getString(R.string.tip_auto_check_ip));
		}
	}
	
	/**
	 * 试打
	 */
	private void printTestStrips(){
		if (getParam.getPrintIp() != null && getParam.getPrintIp().length() > 0) {
			proDialog = LoadingDialog.getLoadingDialog(CustomPicUvActivity.this, getString(R.string.show_state35) + "...",true);
			proDialog.show();
			getNewOrder.printTestClearInkUV(mHandler, "2", getParam.getPrintIp());
		} else {
			getComm.showText(getString(R.string.tip_auto_check_ip));
		}
	}
	
	/**
	 * 获取目标打印机的ip，一般为同一个wifi的ip
	 */
	private void autoGetIp() {
		// Clearing both flags lets a new scan run its full loop and lets the timeout dismiss the
		// dialog.
		isCancle = false;
		isCheckOver = false;
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo gives the IPv4 address as an int; mWifiAdmin turns it into dotted text.
		int ipAddress = wifiInfo.getIpAddress();
		String ip = mWifiAdmin.ipIntToString(ipAddress);
		if (ip != null && ip.indexOf(".") != -1) {
			addCountDown();// 设定超时时间10s
			int end = ip.lastIndexOf(".");
			localIp = ip.substring(0, end + 1);
			proDialog = LoadingDialog.getLoadingDialog(CustomPicUvActivity.this, getString(R.string.tip_match_devices), true);
			proDialog.show();
			// Issues a connect check for each host .1 to .255. The loop only stops early if
			// isCheckOver is already true; replies come back as messages 19 or 20.
			for (int i = 1; i < 256; i++) {
				if(!isCheckOver){
					indexIp = localIp;
					indexIp = indexIp + String.valueOf(i);
					getNewOrder.checkConnectUV(mHandler, indexIp);	
				}else{
					break;
				}
			}
		}
	}
	
	/**
	 * 10s后没有出结果就算超时
	 */
	private void addCountDown(){
		// A scan started again replaces the timeout of the scan before it.
		if (timer != null) {
			// Starting another scan cancels the earlier timer, so only the latest scan can time
			// out.
			timer.cancel();
		}
		timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// The timer cancels itself on the first run, so message 16 is posted once even
				// though a 1 ms period is scheduled. Messages 19 and 20 cancel it first when a
				// printer answers.
				timer.cancel();
				timer.purge();
				Message message = mHandler.obtainMessage();
				message.what = 16;
				mHandler.sendMessage(message);
			}
		};
		timer.schedule(task, timeout, 1);
	}
	
	
	/**
	 * 使用二维码上传文件
	 */
	private void showQrCode() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = mWifiAdmin.ipIntToString(ipAddress);
		ip = "http://" + ip + ":8080";
		String text = ip;
		if ("".equals(text)) {
			Toast.makeText(this, "没有输入任何内容，无法生成二维码", Toast.LENGTH_SHORT).show();
		} else if (!mUploadServer.isAlive()) {
			// The upload server did not start (see initUpLoadServer): no address to show.
			getComm.showText(getString(R.string.tip_failed_operation));
		} else {
			// Encodes the address as a 240-pixel QR bitmap.
			QRCodeEncoder encoder = new QRCodeEncoder(this, 240, text);
			try {
				Bitmap bitmap = encoder.encodeAsBitmap();
				View view = getLayoutInflater().inflate(R.layout.show_code_dialog, null);
				ImageView iv_image = (ImageView) view.findViewById(R.id.iv_qrcode);
				// Kept in mMyDialog so that MyHandler case 14 can close it when a picture arrives
				// through the upload page.
				mMyDialog = new MyDialog(this, 0, 0, view, R.style.MyDialogOne);
				mMyDialog.setCancelable(true);
				mMyDialog.show();
				iv_image.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 旋转照片
	 * @param rotateDegrees
	 *            图片旋转后的角度
	 */
	private void rotatePic(int rotateDegrees) {
		// Rotates the stored image by 90 degrees every time, then round-trips it through JPEG at
		// quality 100 and Glide to get a fresh bitmap.
		Bitmap bitmp = adjustPhotoRotation(rotateBitmap, 90);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] photo = baos.toByteArray();
		Glide.with(getApplicationContext()).asBitmap().load(photo).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(@NonNull Bitmap resource,@Nullable Transition<? super Bitmap> transition) {
				// The rotated result becomes the new base, so four taps bring the photo back
				// upright.
				rotateBitmap = resource;
				Bitmap finishBitmap = null;
				// Sideways (90/270) fits the width to 1181 print px and to the view width. Upright
				// (0/180) fits the height to 2244 print px, as loadPicToview does, and to the view
				// height.
				if(rotateDegrees == 90 || rotateDegrees == 270){
					// Example: a 3000x4000 photo turned sideways becomes 4000x3000. scaleBi =
					// 1181/4000 ≈ 0.295 gives a 1181x886 print copy, and a 486-pixel view width
					// gives a 486x365 display copy.
					float scaleBi =  1181.0f / resource.getWidth();
					scaleBitmap = scaleBitmap(resource,scaleBi);
					float scale = (float)width / resource.getWidth();
					finishBitmap = scaleBitmap(resource,scale);
				}else{
					float scaleBi =  2244.0f / resource.getHeight();
					scaleBitmap = scaleBitmap(resource,scaleBi);
					float scale = (float)height / resource.getHeight();
					finishBitmap = scaleBitmap(resource,scale);
				}
				mIv5.setImageBitmap(finishBitmap);
			}
		});
	}
	
    /**
     * Uniform scale with filtering; a null input returns null rather than throwing.
     */
    private static Bitmap scaleBitmap(Bitmap origin, float scale) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scale,scale);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }
	
    /**
     * 旋转照片
     * @param originBitmap
     * @param rotateDegrees
     * @return
     */
	private Bitmap adjustPhotoRotation(Bitmap originBitmap, int rotateDegrees) {
		Matrix matrix = new Matrix();
		// Rotates about the centre. The translation then moves the image's original origin to
		// where it must land in a canvas with width and height swapped.
		matrix.setRotate(rotateDegrees, (float) originBitmap.getWidth() / 2,(float) originBitmap.getHeight() / 2);
		float targetX, targetY;
		// For 90 degrees clockwise, the original top-left corner lands at the top-right of the
		// swapped canvas. For example, a 3000x4000 source goes into a 4000x3000 canvas with its
		// origin moved to (4000, 0).
		if (rotateDegrees == 90) {
			targetX = originBitmap.getHeight();
			targetY = 0;
		} else {
			targetX = originBitmap.getHeight();
			targetY = originBitmap.getWidth();
		}
		final float[] values = new float[9];
		matrix.getValues(values);
		float x1 = values[Matrix.MTRANS_X];
		float y1 = values[Matrix.MTRANS_Y];
		matrix.postTranslate(targetX - x1, targetY - y1);
		Bitmap canvasBitmap  = Bitmap.createBitmap(originBitmap.getHeight(), originBitmap.getWidth(),Config.ARGB_8888);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawBitmap(originBitmap, matrix, paint);
		return canvasBitmap;
	}
	
	/**
	 * 预览
	 */
	private void showPreview(){
		// The first press hides the tinted template so only the white photo area shows. The next
		// press restores the tint and getUrlBitmap, if one was loaded.
		if(!isPreview){
			mIv4.setBackgroundColor(Color.argb(0, 0, 0, 0));
			mIv4.invalidate();
			Bitmap bp = BitmapFactory.decodeResource(getResources(), R.mipmap.empty1);
			mIv4.setImageBitmap(bp);
			mIv5.setBackgroundColor(Color.WHITE);
			mIv4.invalidate();
			mIv5.invalidate();
			isPreview = true;
		}else{
			mIv5.setBackgroundColor(Color.WHITE);
			// Alpha 0x40 makes the blue tint about a quarter opaque over the photo.
			mIv4.setBackgroundColor(Color.parseColor("#401C87C0"));
			mIv5.invalidate();
			mIv4.invalidate();
			if(getUrlBitmap != null){
				mIv4.setImageBitmap(getUrlBitmap);
			}
			isPreview = false;
		}
	}

	/**
	 * 获取本机ip
	 * @return
	 */
	public static String getLocalIpAddress() {
		try {
			// Returns the first address that is neither loopback nor link-local, in interface
			// enumeration order; this can be IPv6. Returns null if none is found or on
			// SocketException.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()&&!inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress---error-", ex.toString());
		}
		return null;
	}

	private void startGoPhoto(){
		menuWindow = new BottomMenu(this, clickListener);
		menuWindow.show();
	}
	
	/**
	 * 调用相机
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn1:// 拍照
				// 判断存储卡是否可以用，可用进行存储
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// The file is named by the current time in milliseconds under the public
					// Pictures directory. takePhoto registers this path in a MediaStore row, and
					// onActivityResult reads the picture back from photoPath.
					photoPath = SAVED_IMAGE_PATH + "/" + System.currentTimeMillis() + ".jpg";
					File file = new File(photoPath);
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					takePhoto();
				} else {
					Toast.makeText(CustomPicUvActivity.this, "No SD Card!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn2:// 从图库选择
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				// Opens the image picker; its result is handled under REQUEST_CODE_PHOTO_PICTURE.
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");//相片类型  
				startActivityForResult(intent, REQUEST_CODE_PHOTO_PICTURE);
				break;
			default:
				break;
			}

		}
	};
	

	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * 生成打印图片并发送到打印机
	 */
	private void savePicSendFile() {
		// Setting isCancle stops the scan timeout from closing the upload progress dialog.
		isCancle = true;
		// Switches the screen to the preview look while the upload runs; the image sent is built
		// from bitmaps, not from the views.
		mIv4.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mIv4.invalidate();
		tempBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.empty1);
		mIv4.setImageBitmap(tempBitmap);
		mIv5.setBackgroundColor(Color.WHITE);
		mIv4.invalidate();
		mIv5.invalidate();
		proDialog = LoadingDialog.getLoadingDialog(CustomPicUvActivity.this,getString(R.string.tip_resource_loading) + "...", true);
		proDialog.show();
		// Compositing and encoding run on a worker thread. The progress dialog is closed by
		// handlerUploadPic when MyHandler receives message 21.
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveBitmapToFile();
			}
		}).start();
	}

	/**
	 * 生成照片真实展现效果的图片
	 * @param originBitmap
	 * @param matrix
	 * @return
	 */
    private static Bitmap bitmapToMatrix(Bitmap originBitmap, Matrix matrix) {
        // Draws the source through the matrix onto a white 1181x2244 canvas. Parts outside the
        // canvas are cut off, and uncovered parts stay white.
        if (originBitmap == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap newBM = Bitmap.createBitmap(1181, 2244, Config.ARGB_8888);
        Canvas cv = new Canvas(newBM);
        cv.drawColor(Color.WHITE);
        cv.drawBitmap(originBitmap, matrix, paint);
        return newBM;
    }

 
    /**
     * 获取适合真实尺寸的图片
     * @param resources
     * @param resId
     * @return
     */
	private Bitmap decodeResource(Resources resources, int resId) {
		TypedValue value = new TypedValue();
		resources.getValue(resId, value, true);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Setting the target density to the resource's own density means no density scaling, so
		// the bitmap keeps the stored pixel size that the print layout expects.
		opts.inTargetDensity = value.density;
		return BitmapFactory.decodeResource(resources, resId, opts);
	}

	/**
	 * 合成打印图片，转成jpg数据后上传到打印机
	 */
	private void saveBitmapToFile() {
		if(endMatrix2 != null){
			// Places the user-positioned photo into the 1181x2244 print area using the print-space
			// matrix built by onTouch.
			tempBitmap = bitmapToMatrix(scaleBitmap,endMatrix2);
		}else{
			tempBitmap = scaleBitmap;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// At 300 dpi, 1417 px is about 120 mm and 2244 px is about 190 mm, matching the
		// "190mm*120mm" label.
		Bitmap bmp = Bitmap.createBitmap(1417, 2244, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		// 左侧边框
		Bitmap bitmap2 = decodeResource(getResources(), R.mipmap.left_box190);
		// The border is scaled by height to 2154 px inside a 248x2154 box. Drawn at y 35, it
		// leaves 35 px above and 55 px below.
		bitmap2 = zoomImg(bitmap2,248,
				2154,false);
		canvas.drawBitmap(bitmap2, 0,  35,
				paint);
		// 照片绘制在边框右侧
		if (tempBitmap != null) {
			 // Shrinks the print area to the same 2154 px height: 2154/2244 ≈ 0.96, so 1181 px
			 // becomes about 1134. Drawn at x 248, the photo ends near x 1382 of 1417.
			 scaleNum = ((float) 2154 / tempBitmap.getHeight());
			 tempBitmap = scaleBitmap(tempBitmap, scaleNum);
			canvas.drawBitmap(tempBitmap,248,
					35, paint);
		}
		// The JPEG is written at quality 100 with 300 dpi stamped in its header. Base64.DEFAULT
		// breaks the text into lines.
		picStr = Base64.encodeToString(getBitmapDpi(bmp,300), Base64.DEFAULT);
		uploadPicToDevices();
	}
	
	/**
	 * 上传文件到打印机保存并打印
	 */
	private void uploadPicToDevices(){
		// The upload needs both the encoded image and a stored IP. The file is always named
		// save.jpg, and the mode string depends on isHdPrint.
		if(picStr != null && getParam.getPrintIp() != null && getParam.getPrintIp().length() > 0){
			if(isHdPrint){
				getNewOrder.upLoadPicToUV(mHandler, picStr, "2", "save.jpg", getParam.getPrintIp());
			}else{
				getNewOrder.upLoadPicToUV(mHandler, picStr, "1", "save.jpg", getParam.getPrintIp());
			}
		}else{
			getComm.showText(getString(R.string.tip_auto_check_ip));
		}
	}
	
	/**
	 * 设置图片dpi
	 * @param bitmap
	 * @param dpi
	 * @return
	 */
	private byte[] getBitmapDpi(Bitmap bitmap, int dpi) {
		// Returns null if compression or the dpi stamp throws; the error is only logged.
		try {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream);
			byte[] byteArray = byteOutputStream.toByteArray();
			byteOutputStream.close();
			byteOutputStream = null;
			return setDpi(byteArray, dpi);
		} catch (Exception e) {
			Log.e("getBitmapDpi", e.getMessage());
		}
		return null;
	}
	
	/**
	 * 调整bitmap的大小，生成新的bitmap
	 * @param bm
	 * @param screenWidth
	 * @param screenHight
	 * @param byWidth
	 *            true：以宽度进行缩放，false:以高度进行缩放
	 * @return
	 */
	private Bitmap zoomImg(Bitmap bm, int screenWidth, int screenHight,boolean byWidth) {
		// Scales uniformly along one axis and draws into a bitmap of exactly the requested size,
		// so the other axis is cropped or left transparent. For example, a 300x2000 image fitted
		// by height scales by 1.077 to about 323 wide, and 75 px fall outside a 248 box.
		int w = bm.getWidth();
		int h = bm.getHeight();
		float scaleWidth = screenWidth * 1f / w;
		float scaleHeight = screenHight * 1f / h;
		Matrix matrix = new Matrix();
		if (byWidth) {
			matrix.postScale(scaleWidth, scaleWidth, 0f, 0f);
		} else {
			matrix.postScale(scaleHeight, scaleHeight, 0f, 0f);
		}
		Bitmap targetBitmap  = Bitmap.createBitmap(screenWidth, screenHight, Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(bm, matrix, paint);
		return targetBitmap;
	}
	
	/**
	 * 保存bitmap到本地，并设置dpi
	 * @param bitmap
	 * @param saveFile
	 *            文件保存的路径
	 * @param dpi
	 */
	public static void saveFileDpi(Bitmap bitmap, File saveFile, int dpi) {
		// Same encoding as getBitmapDpi but writes the bytes to saveFile; failures are only
		// logged.
		try {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream);
			byte[] byteArray = byteOutputStream.toByteArray();
			byteOutputStream.close();
			byteOutputStream = null;
			FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
			fileOutputStream.write(setDpi(byteArray, dpi));
			fileOutputStream.close();
			fileOutputStream = null;
			Log.e("aaa", "saved");
		} catch (Exception e) {
			Log.e("aaa", "Wrong in Class 'BitmapToPng'");
			Log.e("aaa", e.getMessage());
		}
	}
	
	/**
	 * 设置图片数据的dpi
	 * @param instream
	 * @param dpi
	 * @return
	 */
	private static byte[] setDpi(byte[] instream, int dpi) {
		// The encoder writes a JFIF APP0 segment right after SOI: units at byte 13 (1 = dots per
		// inch), then the X and Y densities, big-endian, at 14-15 and 16-17. Bytes without it are
		// returned as they are.
		if (instream.length > 17 && (instream[2] & 0xFF) == 0xFF && (instream[3] & 0xFF) == 0xE0
				&& instream[6] == 'J' && instream[7] == 'F' && instream[8] == 'I' && instream[9] == 'F') {
			instream[13] = 1;
			// For 300 dpi = 0x012C, the high byte written is 0x01 and the low byte is 0x2C, for
			// both X and Y.
			instream[14] = (byte) (dpi >> 8);
			instream[15] = (byte) (dpi & 0xFF);
			instream[16] = (byte) (dpi >> 8);
			instream[17] = (byte) (dpi & 0xFF);
		}
		return instream;
	}
	
	/**
	 * 旋转图片，原图被回收
	 * @param origin
	 *            原始图片
	 * @param rotateAngle
	 *            旋转的角度
	 * @return Bitmap type
	 */
	private Bitmap rotateBitmap(Bitmap origin, float rotateAngle) {
		// The source is recycled unless createBitmap returned the same object, as it can for a
		// no-op rotation, so callers must use only the returned bitmap.
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(rotateAngle);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,false);
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}

	/**
	 * 获取程序的名字；
	 */
	public static synchronized String getAppName(Context context) {

		// Reads the label through its resource id. A label that is not a resource has labelRes 0,
		// getString throws, and null is returned.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			return context.getResources().getString(labelRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(photoPath);

		ContentValues contentValues = new ContentValues(1);
		contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

		// Without the camera permission nothing is launched and no message is shown.
		if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			// The camera writes into the MediaStore entry created here, whose data column points
			// at photoPath.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));
			startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
		}
	}

	/**
	 * 按指定像素宽度等比缩放
	 * @param bitmap
	 * @param size
	 * @return
	 */
	public Bitmap setImgSize(Bitmap bitmap, int size) {
		// 得到图片的宽，高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The scale comes from the width alone, for example size 1000 on a 4000x3000 bitmap gives
		// 0.25 and 1000x750.
		float scale = (float) size / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale); //放大缩小的比例
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix, true);
		return resizeBitmap;
	}
	
	/**
	 * 改变图片的颜色每个像素的颜色，并返回变化之后的bitmap
	 * @param sourceBmp
	 *            需要处理的bitmap
	 * @param changeColor
	 *            需要改变的颜色
	 * @return 改变之后的bitmap
	 */
	public static Bitmap change_bitmap_for_curr_color(Bitmap sourceBmp,int changeColor) {
		if (sourceBmp == null)
			return sourceBmp;
		int bmpWidth = sourceBmp.getWidth();
		int bmpHeight = sourceBmp.getHeight();
		// Only the RGB part of changeColor is kept; each pixel keeps its own alpha.
		changeColor = changeColor & 0x00ffffff; // 修改后的颜色
		int[] argb = new int[bmpWidth * bmpHeight];
		sourceBmp.getPixels(argb, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
		for (int i = 0; i < bmpHeight; i++) {
			for (int j = 0; j < bmpWidth; j++) {
				int pixel = bmpWidth * i + j;

				int color = argb[pixel];
				if (color != 0x00000000) {
					int a = color & 0xff000000;
					// 不透明像素换色，半透明像素清空，全透明像素保持不变
					if (a != 0) {
						// For example, with changeColor red, 0xFF123456 becomes 0xFFFF0000 and
						// 0x80123456 becomes 0. The result is a new bitmap, and the source pixels
						// are not changed.
						argb[pixel] = a == 0xff000000 ? a | changeColor : 0;
					}
				}
			}
		}
		sourceBmp = Bitmap.createBitmap(argb, bmpWidth, bmpHeight, Config.ARGB_8888);
		return sourceBmp;
	}

	/**
	 * 保存图片到缓存目录
	 * 
	 * @param bitmap
	 * @param imageUrl
	 *            文件名
	 */
	public void savePicture(Bitmap bitmap, String imageUrl) {

		if (bitmap == null) {
			return;
		}

		// Any existing file with this name is deleted and rewritten as JPEG quality 100, whatever
		// extension the name has.
		final String diskPath = getDiskCacheDir(this) + "/" + imageUrl;
		try {
			File myCaptureFile = new File(diskPath);
			if (myCaptureFile.exists()) {
				myCaptureFile.delete();
			}
			saveMyBitmap(myCaptureFile, bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir.toString();
	}
	

	public void saveMyBitmap(File f, Bitmap bmp) throws IOException {
		Log.i("tag", "" + SystemClock.currentThreadTimeMillis());
		// I/O errors are printed here and not passed to the caller, despite the throws clause.
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("MainActivity", f.getAbsolutePath());
	}

	public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Scales each axis on its own, so the aspect ratio can change: 400x200 to 100x100 uses
		// 0.25 and 0.5.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;
	}
	
	/**
	 * 图片拖动事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Stops parent views from taking the gesture as a scroll while the photo is being
			// moved.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			// The masked action is a subset of the raw action's bits, so the AND yields the masked
			// action, and pointer events from any finger reach their cases.
			int action = event.getAction() & event.getActionMasked();
			float x = 0, y = 0;
			switch (action) {
			// 单点触摸按下
			case MotionEvent.ACTION_DOWN:
				// Records where the gesture starts in both spaces. The print-space point is the
				// same touch scaled, for example (100, 200) becomes about (243, 488) with ratios
				// 2.43 and 2.44.
				startMatrix.set(mIv5.getImageMatrix());
				if(isFstAdd){
					startMatrix2.set(startMatrix);
					isFstAdd = false;
				}else{
					startMatrix2.set(endMatrix2);
				}
				startPointF.set(event.getX(), event.getY());
				startPointF2.set(event.getX()*scaleNumX, event.getY()*scaleNumY);
				MODE = MODE_DRAG;
				break;

			// 双点触摸按下
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger switches to scaling from the current matrices. The pivot stays
				// at the first finger's down point, not the midpoint between the fingers.
				startMatrix.set(endMatrix);
				distance = getDistance(event);
				startMatrix2.set(endMatrix2);
				MODE = MODE_SCALE;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Lifting either finger ends the gesture; the remaining finger does nothing until
				// a new ACTION_DOWN.
				MODE = MODE_NONE;
				break;
			// 触摸移动动作
			case MotionEvent.ACTION_MOVE:
				// 单点触摸拖动模式
				if (MODE == MODE_DRAG) {
					// Each move starts from the gesture's start matrix, so offsets do not pile up.
					// The print copy moves by the offset times the ratio, for example 10 view px
					// becomes about 24.3 print px.
					endMatrix.set(startMatrix);
					x = event.getX() - startPointF.x;
					y = event.getY() - startPointF.y;
					endMatrix.postTranslate(x, y);
					endMatrix2.set(startMatrix2);
					endMatrix2.postTranslate(x*scaleNumX, y*scaleNumY);
			 // 双点触摸缩放模式
				} else if (MODE == MODE_SCALE) {
					// The zoom factor is the current finger spread over the initial spread, for
					// example 200 to 300 px gives 1.5. The same factor applies in both spaces
					// because only the pivot needs converting.
					scaleMultiple = getDistance(event) / distance;
					endMatrix.set(startMatrix);
					endMatrix.postScale(scaleMultiple, scaleMultiple,startPointF.x, startPointF.y);
					endMatrix2.set(startMatrix2);
					endMatrix2.postScale(scaleMultiple, scaleMultiple,startPointF2.x, startPointF2.y);
				}
				break;
			case MotionEvent.ACTION_UP:
				MODE = MODE_NONE;
				break;
			}
			mIv5.setImageMatrix(endMatrix);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Returning true keeps the rest of the gesture coming to this listener.
		return true;
	}
	
	 private static float getDistance(MotionEvent event) {
		// Uses only pointers 0 and 1: offsets 3 and 4 give a distance of 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		float distanceValue = (float) Math.sqrt(x * x + y * y);
		return distanceValue;
	}
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			// 处理二维码扫描结果
			case REQUEST_CODE_SCAN:
				if (data != null) {
					String qrCodeString = data.getStringExtra("result");
					if (qrCodeString != null) {
						String ip = qrCodeString.substring(qrCodeString.indexOf("/") + 2, qrCodeString.lastIndexOf(":"));
						getParam.setPrintIp(ip);
				        tv_target_ip.setText("IP:" + ip + "   190mm*120mm");
				        getParam.setPrintIp(ip);
				        getParam.setSharedPreferences(this, "printIp", getParam.getPrintIp());
				        Toast.makeText(CustomPicUvActivity.this, getString(R.string.bind_succ),Toast.LENGTH_SHORT).show();
					}
				}
				break;
				
			case REQUEST_CODE_PHOTO_PICTURE:
				// A cancelled pick shows a tip. Otherwise the returned URI is loaded, and any
				// exception, such as from null data, is only printed.
				if (resultCode == RESULT_CANCELED) {
					Toast.makeText(getApplication(), getString(R.string.show_result_tip6), Toast.LENGTH_LONG).show();
				} else {
					try {
						Uri uri = null;
						uri = data.getData();
						loadPicToview(uri);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case REQUEST_TAKE_PHOTO_CODE:
				try {
					File pic = new File(photoPath);
					// A cancelled camera leaves the empty file made for it, which is removed.
					if (resultCode == RESULT_OK && pic.exists()) {
						loadPicToview(pic);
					} else {
						pic.delete();
						Toast.makeText(CustomPicUvActivity.this,getString(R.string.show_result_tip5), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	 
	 /**
	  * Accepts anything Glide can load here: a gallery Uri, the camera File, or the URL string in
	  * ParmUtil.selectPicUrl. With both caches off, the fixed upload.jpg path used by showHtmlPic
	  * yields the file's current contents.
	  */
	 @SuppressLint("CheckResult") private void loadPicToview(Object picObj) {
		// 禁用缓存
		 RequestOptions requestOptions = new RequestOptions()
				 .diskCacheStrategy(DiskCacheStrategy.NONE);
		 RequestOptions myOptions = new RequestOptions()
		   .skipMemoryCache(true);
		 Glide.with(getApplicationContext()).asBitmap().load(picObj).apply(requestOptions).apply(myOptions).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(@NonNull Bitmap resource,@Nullable Transition<? super Bitmap> transition) {
				 Log.e("mBitmapHeight4==", resource.getHeight()+"");
				// A newly loaded picture resets the rotation count, so the next rotation fits
				// sideways.
				rotateBitmap = resource;
				rotateNum = 0;
				// Fits by height in both spaces. A 4000-tall photo scales by 0.561 to 2244 print
				// px, and by 918/4000 ≈ 0.23 for a 918-pixel view.
				float scaleBi =  2244.0f / resource.getHeight();
				scaleBitmap = scaleBitmap(resource,scaleBi);
				float scale = (float)height / resource.getHeight();
				Bitmap showBitmap4 = scaleBitmap(resource,scale);
				Log.e("showBitmapHeight4==", showBitmap4.getHeight()+"");
				mIv5.setImageBitmap(showBitmap4);
			}
		 });
	}
	 
	 private String getDiskCacheDir(Context context) {
			// Uses the external cache when storage is mounted or not removable, otherwise the
			// internal cache.
			return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // A Bluetooth link that drops or connects becomes message 0 or 1; MyHandler updates
	        // ParmUtil.isConnectBle and shows a toast.
	        String action = intent.getAction();
	      //断开连接监听
	        if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
	        	Message result = new Message();
				result.what = 0;
				mHandler.sendMessage(result);
	      //连接监听
            }else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
            	Message result = new Message();
				result.what = 1;
				mHandler.sendMessage(result);
	        }
	    }
	};

	
	private void registerBoradcastReceiver() {
	     IntentFilter intentFilter = new IntentFilter();
	     intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); //蓝牙断开连接广播
	     intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);    //蓝牙连接广播
	     // Registered in onCreate and unregistered in onDestroy.
	     registerReceiver(stateChangeReceiver, intentFilter);
	}

	
	
	//覆写setRequestedOrientation，始终固定为竖屏
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
	    // Any requested orientation is replaced with portrait.
	    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	
	/**
	 * Called from MyHandler case 14 after the upload server posts a picture. It loads upload.jpg
	 * from the cache directory on the UI thread, and only if that file exists.
	 */
	private void showHtmlPic(){
		runOnUiThread(new Runnable() {
			public void run() {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						String urlUplodPic = getDiskCacheDir(CustomPicUvActivity.this)+"/"+"upload.jpg";
             		    File filePicNews = new File(urlUplodPic);
             		    if(filePicNews.exists()){
             		    	Uri uri = Uri.fromFile(filePicNews);
             		    	loadPicToview(uri);
             		    }
					}
				});
			}
		});
    }
	
	private void handlerUploadPic(String returnMsg){
		if(proDialog != null){
			if (proDialog.isShowing()) {
				proDialog.dismiss();
			}
		}
        JSONObject jsonObject;
		try {
			// A reply whose "type" is "success" shows the success toast, and any other type shows
			// failure. A reply that is not JSON is only printed and shows nothing.
			jsonObject = new JSONObject(returnMsg);
			String type = jsonObject.getString("type"); // 状态码
	        if(type.equals("success")){
	        	getComm.showText(getString(R.string.tip_successful_operation));
	        }else{
	        	getComm.showText(getString(R.string.tip_failed_operation));
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}  
	}
	
	/**
	 * Same parsing as handlerUploadPic, used for test-print and ink-clean replies.
	 */
	private void handlerPrintTool(String returnMsg){
		if(proDialog != null){
			if (proDialog.isShowing()) {
				proDialog.dismiss();
			}
		}
        JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(returnMsg);
			String type = jsonObject.getString("type"); // 状态码
	        if(type.equals("success")){
	        	getComm.showText(getString(R.string.tip_successful_operation));
	        }else{
	        	getComm.showText(getString(R.string.tip_failed_operation));
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}  
	}
	
	private void handlerCheckConnect(String ip){
		if(proDialog != null){
			if (proDialog.isShowing()) {
				proDialog.dismiss();
			}
		}
		// Every printer that answers calls this, so the last reply processed becomes the stored
		// IP. Setting isCheckOver stops any remaining probes.
		isCheckOver = true;
		getParam.setPrintIp(ip);
		tv_target_ip.setText("IP:" + ip + "   190mm*120mm");
		getParam.setSharedPreferences(this, "printIp", ip);
		getComm.showText(getString(R.string.tip_match_devices_success));
	}
	
	/**
	 * 网络请求背景图
	 */
	
	private void initBackFilmToView() {
        // Loads the template from ParmUtil.modelUrl and scales it to the view height. Without a
        // usable model size, or before layout, it is shown as is; otherwise it is recoloured,
        // shrunk by the model size, and fitted in onPreDraw.
        GlideApp.with(getApplicationContext()).asBitmap().load(ParmUtil.modelUrl).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
				if(height != 0){
					scaleNum = ((float) height / resource.getHeight());
				}
				Bitmap finishBitmap = scaleBitmap(resource,scaleNum);
				xScalePreviewNum = 0;
				yScalePreviewNum = 0;
                if(ParmUtil.modelSizeY.equals("") || ParmUtil.modelSizeY.equals("null")
                ||width == 0||height == 0||ParmUtil.modelSizeY == null){
                	getUrlBitmap = finishBitmap;
					mIv4.setImageBitmap(getUrlBitmap);
                }else{
                	try {
                		// Caps the model height at 6880 and writes the cap back into ParmUtil, so
                		// later reads see 6880 too.
                		if(Float.parseFloat(ParmUtil.modelSizeY) > 6880){
                			ParmUtil.modelSizeY = String.valueOf(6880);
                		}
             			// The preview factors are the model size over 6880 high and 4000 wide, for
             			// example 3440 gives 0.5. Only the Y factor scales the bitmap.
             			yScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeY)/6880));
             			xScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeX)/4000));
                	    Bitmap red = replaceBitmapColor(finishBitmap,Color.RED);
         				getUrlBitmap = scaleBitmap(red,yScalePreviewNum);	
        				bitmapWidth = getUrlBitmap.getWidth();
        				bitmapHeight = getUrlBitmap.getHeight();
                	    mIv4.setImageBitmap(getUrlBitmap);
                		mIv4.getViewTreeObserver().addOnPreDrawListener(CustomPicUvActivity.this);
                	} catch (NumberFormatException et) {
   					 	getUrlBitmap = finishBitmap;
                    	mIv4.setImageBitmap(getUrlBitmap);
                	}catch (Exception e) {
             			yScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeY)/6880));
             			xScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeX)/4000));
                	    Bitmap red = replaceBitmapColor(finishBitmap,Color.RED);
         				getUrlBitmap = scaleBitmap(red,yScalePreviewNum);	
         				bitmapWidth = getUrlBitmap.getWidth();
         				bitmapHeight = getUrlBitmap.getHeight();
                		mIv4.setImageBitmap(getUrlBitmap);
                		mIv4.getViewTreeObserver().addOnPreDrawListener(CustomPicUvActivity.this);
                	}
                	
                }
            }
        });
    }
	 
	/**
	 * 设置背景图颜色
	 * @param bmp
	 * @param new_color
	 * @return
	 */
    private static Bitmap replaceBitmapColor(Bitmap bmp, int new_color) {
	    // Works on a mutable copy. Pure black and light pixels, with all channels above 100,
	    // become transparent, and the rest take the new colour. For example, (200, 150, 120) is
	    // cleared and (200, 50, 50) turns red.
	    Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
	    int bmpW = bitmap.getWidth();
	    int bmpH = bitmap.getHeight();
	    for (int i = 0; i < bmpH; i++) {
	        for (int j = 0; j < bmpW; j++) {
	            int color = bitmap.getPixel(j, i);
		        int red = Color.red(color);
			    int green = Color.green(color);
		        int blue = Color.blue(color);
		        if (color != 0x00000000) {
		        	if(red == 0&&green == 0&&blue == 0){
		        		bitmap.setPixel(j, i, 0x00000000);
		        	}else if(red >100&&green >100&&blue >100){
		        		bitmap.setPixel(j, i, 0x00000000);
		        	}else{
		        		bitmap.setPixel(j, i, new_color);
		        	}
		        }
	        }
	    }
	    return bitmap;
	}
    
	private void handlerGetPrinterList(String rtnData){
		try {
			if (null != proDialog && proDialog.isShowing()) {
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
			}
			JSONObject reallyResult = new JSONObject(rtnData);
			// On code 200, only the first entry of data.row is read, and its drivce_name is saved
			// as printName. An empty row throws and is only printed.
			int code = reallyResult.getInt("code");
			if (code == 200) {
				String dataL1 = reallyResult.getString("data");
				JSONObject reallyResultL1 = new JSONObject(dataL1);
				String dataL2 = reallyResultL1.getString("row");
				JSONArray jsonArray = new JSONArray(dataL2);
				JSONObject jsonObject = (JSONObject) jsonArray.get(0);
				getParam.setPrintName(jsonObject.getString("drivce_name"));
				getParam.setSharedPreferences(this, "printName", getParam.getPrintName());
				Toast.makeText(this, getString(R.string.show_result_tip8) + getParam.getPrintName(),Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void handlerCanclePrinterJob(String rtnData){
		try {
			JSONObject reallyResult = new JSONObject(rtnData);
			int code = reallyResult.getInt("code");
			if (code == 200) {
				// A result toast appears only for code 200, and then depends on whether msg is
				// "success".
				if (reallyResult.getString("msg").equals("success")) {
					getComm.showText(getString(R.string.show_result_tip3));
				} else {
					getComm.showText(getString(R.string.show_result_tip4));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打印任务相关回调(code:200表示返回报文中有数据 ）
	 * @param rtnData
	 */
	private void handlerCommitPrint(String rtnData){
		try {
			JSONObject reallyResult = new JSONObject(rtnData);
			int code = reallyResult.getInt("code");
			// On code 200 the returned task_id is kept in taskId; any other code shows a failure
			// tip.
			if (code == 200) {
				String dataL1 = reallyResult.getString("data");
				JSONObject reallyResultL1 = new JSONObject(dataL1);
				taskId = reallyResultL1.getString("task_id");
				Log.e("taskId-->", taskId);
				getComm.showText(getString(R.string.show_result_tip1));
			}else{
				getComm.showText(getString(R.string.show_result_tip2));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打印参数
	 * @param rtnData
	 */
	private void handlerGetPrintParm(String rtnData){
		try {
			List<String> printBoxSnList = new ArrayList<String>();
			printBoxSnList.clear();
			getPic.getPrintIdList().clear();
			JSONObject reallyResult = new JSONObject(rtnData);
			String dataL1 = reallyResult.getString("data");
			JSONArray jsonArray = new JSONArray(dataL1);
			// Replaces the stored printBoxSN list with this reply's entries, then requests the
			// picture categories from a fixed URL.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				printBoxSnList.add(jsonObject.getString("printBoxSN"));
			}
			getPic.setPrintIdList(printBoxSnList);
			getNewOrder.getImageResources(mHandler,"http://pictures.example:9012/pic/sctype?type=tk");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 照片列表
	 * @param rtnData
	 */
	private void handlerGetPicType(String rtnData){
		try {
			if (null != proDialog && proDialog.isShowing()) {
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
			}
			JSONObject reallyResult = new JSONObject(rtnData);
			int code = reallyResult.getInt("code");
			// Codes 0 and 1 are both accepted. Message 13 is sent only when at least one url was
			// found, though the old list is cleared either way.
			if (code == 0 ||code == 1) {
				List<String> selectIdUrlList2 = new ArrayList<String>();
				selectIdUrlList2.clear();
				getPic.getSelectIdUrlList().clear();
				String dataL1 = reallyResult.getString("data");
				JSONArray jsonArray = new JSONArray(dataL1);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					selectIdUrlList2.add(jsonObject.getString("url"));
				}
				if(selectIdUrlList2.size() > 0){
					getPic.setSelectIdUrlList(selectIdUrlList2);
					Message result = new Message();
					result.what = 13; 
					mHandler.sendMessage(result);	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取图集分类
	 * @param rtnData
	 */
	private void handlerGetPicTk(String rtnData){
		try {
			if (null != proDialog && proDialog.isShowing()) {
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
			}
			JSONObject reallyResult = new JSONObject(rtnData);
			int code = reallyResult.getInt("code");
			String children = null;
			if (code == 1) {
				List<String> pictureName = new ArrayList<String>();
				List<String> pictureEName = new ArrayList<String>();
				List<String> selectIdUrlList2 = new ArrayList<String>();
				List<Integer> pictureId = new ArrayList<Integer>();
				pictureName.clear();
				pictureEName.clear();
				selectIdUrlList2.clear();
				pictureId.clear();
				getPic.getTkImageIdList().clear();
				getPic.getSelectIdUrlList().clear();
				getPic.getTkImageNameList().clear();
				getPic.getTkImageEnNameList().clear();
				String dataL1 = reallyResult.getString("data");
				JSONObject reallyResultL1 = new JSONObject(dataL1);
				String tkList = reallyResultL1.getString("tk");
				JSONArray jsonArray = new JSONArray(tkList);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					pictureId.add(jsonObject.getInt("id"));
					pictureName.add(jsonObject.getString("name"));
					pictureEName.add(jsonObject.getString("ename"));
					// Only the last entry whose children value is not the text "null" is kept, and
					// its urls become the selection list.
					if(!jsonObject.getString("children").equals("null")){
						children = jsonObject.getString("children");
					}
				}
				if(children != null){
					jsonArray = new JSONArray(children);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						selectIdUrlList2.add(jsonObject.getString("url"));
					}	
				}
				// Message 12 announces the category lists and message 13 the url list; each is
				// sent only when that list is non-empty.
				if(pictureName.size() > 0){
					getPic.setTkImageEnNameList(pictureEName);
					getPic.setTkImageNameList(pictureName);
					getPic.setTkImageIdList(pictureId);	
					Message result = new Message();
					result.what = 12;
					mHandler.sendMessage(result);	
				}
				if(selectIdUrlList2.size() > 0){
					getPic.setSelectIdUrlList(selectIdUrlList2);
					Message result = new Message();
					result.what = 13;
					mHandler.sendMessage(result);	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a finished activity in memory.
		 */
		private WeakReference<CustomPicUvActivity> mWeakReference;
		private String backData;   

		public MyHandler(CustomPicUvActivity activity) {
			mWeakReference = new WeakReference<CustomPicUvActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mWeakReference.get() == null){
				return;
			}
			CustomPicUvActivity activity = mWeakReference.get();
			if(activity != null){
				if(activity.isInpage){
					switch (msg.what) {
					case 1:// 蓝牙已连接
						ParmUtil.isConnectBle = true;
						activity.getComm.showText(activity.getString(R.string.tip_ble_connected));
						break;
					case 0:// 蓝牙已断开
						ParmUtil.isConnectBle = false;
						activity.getComm.showText(activity.getString(R.string.tip_ble_close));
						break;
					case 6:
		 				backData = (String) msg.obj;
						if(backData.equals("BREAK;")){
							ParmUtil.isConnectWifi = false;
							activity.getComm.showText(activity.getString(R.string.tip_wifi_close));
						}
						break;
					case 16:// 网络超时
						// The timeout leaves the dialog open while an upload is in progress,
						// marked by isCancle, and always shows the network-error tip.
						if (activity.proDialog != null && activity.proDialog.isShowing() && !activity.isCancle) {
							activity.proDialog.dismiss();
						}
						if (activity.timer != null) {
							activity.timer.cancel();
							activity.timer.purge();
						}
						 activity.getComm.showText(activity.getString(R.string.tip_network_error));
						break;
					case 17:// 操作失败
						 activity.getComm.showText(activity.getString(R.string.tip_failed_operation));
						break;
					case 19:
						// Both 19 and 20 report a printer that answered; cancelling the timer
						// stops the timeout message.
						if (activity.timer != null) {
							activity.timer.cancel();
							activity.timer.purge();
						}
		 				String ip2 = (String) msg.obj;
		 				if(ip2 != null){
		 					activity.handlerCheckConnect(ip2);
		 				}
						break;
					case 20:// 检测到UV打印机
						if (activity.timer != null) {
							activity.timer.cancel();
							activity.timer.purge();
						}
		 				String ip = (String) msg.obj;
		 				Log.e("CHECK_CONNECT_UV==",ip);
		 				activity.handlerCheckConnect(ip);
						break;
					case 21:// 上传图片结果
		 				String returnMsg2 = (String) msg.obj;
						Log.e("UPLOAD_PIC==",returnMsg2);
		 				if(returnMsg2 != null){
		 					activity.handlerUploadPic(returnMsg2);
		 				}
						break;
					case 18:// 试打、清墨结果
		 				String returnMsg3 = (String) msg.obj;
		 				if(returnMsg3 != null){
		 					activity.handlerPrintTool(returnMsg3);
		 				}
						break;
					case 14:// 收到网页上传的图片
						// A picture arrived through the upload page, so the QR dialog is closed
						// before the picture is shown.
						if (activity.mMyDialog != null && activity.mMyDialog.isShowing()) {
							activity.mMyDialog.dismiss();
						}
						activity.showHtmlPic();
						break;
					case 15:// 界面尺寸初始化完成
						// Sent once after layout; only then are width and height known for fitting
						// the photo and the template.
						if(!ParmUtil.selectPicUrl.equals("") && ParmUtil.selectPicUrl.length() > 0){
							activity.loadPicToview(ParmUtil.selectPicUrl);
						}
						activity.initBackFilmToView();
						break;
		            default:
		                break;
		            }	
				}
			}
		}
	}

	@Override
	public boolean onPreDraw() {
		if(mIv4 != null){
			// Runs once per template load, because initBackFilmToView re-adds the listener each
			// time.
			mIv4.getViewTreeObserver().removeOnPreDrawListener(this);
			showAdaptiveImgIV4();	
		}
		// Returning false cancels this drawing pass, so the next frame already uses the new
		// matrix.
		return false;
	}
	
	protected void showAdaptiveImgIV4() {
		avatarMatrix = new Matrix();
		float originalWidth = mIv4.getWidth();
		float originalHeight = mIv4.getHeight();
		float widthScale = originalWidth / bitmapWidth;
		float heightScale = originalHeight / bitmapHeight;
		// Fits the template inside the view, then shrinks it by the model factor. A 243x459
		// template in a 486x918 view gives a fit of 2, times 0.5, so 1.
		float scale = Math.min(widthScale * yScalePreviewNum,heightScale * yScalePreviewNum);
		displayWidth = (int) (bitmapWidth * scale);
		displayHeight = (int) (bitmapHeight * scale);
		avatarMatrix.postScale(scale, scale);
		// Centres the result. In the example above, (486 - 243) / 2 = 121.5 and (918 - 459) / 2 =
		// 229.5.
		float moveX = Math.abs(findViewById(R.id.s4).getWidth()- displayWidth) / 2.0f;
		float moveY = Math.abs(findViewById(R.id.s4).getHeight()- displayHeight) / 2.0f;
		avatarMatrix.postTranslate(moveX, moveY);
		mIv4.setImageMatrix(avatarMatrix);
	}
	
	private void validateAppStatus(){
		// A missing status manager or status -1 restarts the app from SplashActivity and finishes
		// every open activity.
		if(AppStatusManager.getInstance() != null){
			if(AppStatusManager.getInstance().getAppStatus() == -1){
				protectApp();
			}
		}else{
			protectApp();
		}
	}
	    
	private void protectApp(){
		AppManager.getAppManager().finishAllActivity();
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
		finish();
	}


	@Override
	protected void onDestroy() {
		// Stops the upload server, closes a showing dialog, drops queued handler messages and
		// unregisters the Bluetooth receiver, so no late callback reaches this activity.
		mUploadServer.stop();
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
		if (null != proDialog) {
			if (proDialog.isShowing()) {
				proDialog.dismiss();
				proDialog = null;
			}
		}
        isInpage = false;
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(stateChangeReceiver);
	}

}
