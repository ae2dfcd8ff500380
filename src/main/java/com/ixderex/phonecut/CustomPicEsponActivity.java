/*
 * Lets the user place a photo from the camera, the gallery, a preselected URL or a browser upload
 * onto an on-screen frame, move and pinch it over a template overlay, and then print it. onCreate
 * sets up the EPrintManager library, the views, the local upload server, a Bluetooth receiver and
 * a printer search. Once mIv4 has been measured, message 15 reaches MyHandler, which loads the
 * picture and the template. Each touch gesture updates two matrices in step: one for the screen
 * and one scaled into a fixed print-pixel space. saveBitmapToFile then renders the print matrix on
 * a worker thread, writes a JPEG to the cache directory and calls startPrint, whose page callback
 * returns that file path.
 */
package com.ixderex.phonecut;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.epson.isv.eprinterdriver.Common.EpsStatus;
import com.epson.isv.eprinterdriver.Ctrl.EPSetting;
import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.epson.isv.eprinterdriver.Ctrl.IPrintListener;
import com.epson.isv.eprinterdriver.Ctrl.ISearchPrinterListener;
import com.epson.isv.eprinterdriver.Ctrl.PageAttribute;
import com.google.zxing.WriterException;
import com.google.zxing.encoding.QRCodeEncoder;
import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ClickSleep;
import com.ixderex.util.CommonTool;
import com.ixderex.util.CrashHandler;
import com.ixderex.util.GlideApp;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.StatusBarUtil;
import com.ixderex.util.UploadServer;
import com.ixderex.util.WifiAdmin;
import com.ixderex.view.BottomMenu;
import com.ixderex.view.LoadingDialog;
import com.ixderex.view.MyDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.canon.android.print.ij.sdk.CanonPrintDevice;
import jp.co.canon.android.print.ij.sdk.CanonPrintDeviceBase;
import jp.co.canon.android.print.ij.sdk.CanonPrintJob;
import jp.co.canon.android.print.ij.sdk.CanonPrinterStatus;
import jp.co.canon.android.print.ij.sdk.CanonStatusCallback;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义图片操作类
 */
public class CustomPicEsponActivity extends AppCompatActivity implements IPrintListener,
        ISearchPrinterListener, CustomAdapt, View.OnClickListener, ViewTreeObserver.OnPreDrawListener,
        View.OnTouchListener {
    /**
     * Resolved once, when the class loads. Each camera shot gets a file named after the current
     * time in milliseconds inside this public pictures directory.
     */
    public static final String SAVED_IMAGE_PATH = Environment.
            getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES).getAbsolutePath();
    /**
     * The printer picked in the dialog, or restored from saved state. It stays null until the user
     * picks one, and while it is null bt_send_file only shows a message instead of printing.
     */
    private EpsPrinter epPrinter;
    private TextView tv_size;
    private Button bt_upload;
    private Button bt_refresh;
    private Button bt_cancel;
    private Button bt_send_file;
    private Button bt_select_print;
    private Button bt_photo_gallery;
    private Button bt_rotate_pic;
    private Button bt_photo;
    private Button bt_preview;
    /**
     * mIv5 shows the user's photo and takes the touch gestures. mIv4 lies over it at the same size
     * (162x290 dp) and shows the template. mIv2 is only given a size in initView.
     */
    private ImageView mIv2;
    private ImageView mIv5;
    private ImageView mIv4;
    private RelativeLayout relativeLayout1;
    /**
     * Singleton print and search manager. initParm registers this activity with it as both the
     * search listener and the print listener.
     */
    private EPrintManager epManager;
    private LinearLayout LinearLayout_back;
    /**
     * Scratch holder that initView reuses for each view it resizes.
     */
    private ViewGroup.LayoutParams lp;
    private float displayHeight;
    private float displayWidth;
    /**
     * Created in initParm before the upload server and the layout listener, because both of them
     * post messages to it.
     */
    private MyHandler mHandler;
    private UploadServer mUploadServer;
    private CommonTool getComm;
    private WifiAdmin mWifiAdmin;
    private BottomMenu menuWindow;
    private Dialog proDialog;
    /**
     * Unscaled source of the current photo. Every rotation starts from it and writes its result
     * back, and the rotate button does nothing while it is null.
     */
    private Bitmap rotateBitmap;
    /**
     * The photo scaled into print-pixel space, so that its height is 2126 or its width is 1181.
     * saveBitmapToFile draws it through endMatrix2.
     */
    private Bitmap scaleBitmap;
    private Bitmap tempBitmap;
    /**
     * Rotation applied so far, cycling through 0, 90, 180 and 270. It is reset to 0 whenever a new
     * picture is loaded.
     */
    private int rotateNum = 0;
    /**
     * startMatrix, endMatrix and startPointF hold the gesture state in screen pixels. endMatrix is
     * the matrix applied to mIv5 after every touch event.
     */
    private Matrix startMatrix = new Matrix();
    private Matrix endMatrix = new Matrix();
    private PointF startPointF = new PointF();
    private static final int MODE_NONE = 0;

    private static final int MODE_DRAG = 1;

    private static final int MODE_SCALE = 2;

    /**
     * Current gesture: MODE_NONE, MODE_DRAG (one finger) or MODE_SCALE (two fingers).
     */
    private int MODE;

    /**
     * Finger spread measured when the second pointer goes down. Each later move divides the new
     * spread by it, so two fingers that start at the same point give a float infinity or NaN
     * factor, not an exception.
     */
    private float distance;

    /**
     * Ratio of the current finger spread to distance. For example, 150 / 100 = 1.5 enlarges the
     * image by half.
     */
    private float scaleMultiple;
    /**
     * 底片缩放比例
     */
    private float scaleNum;
    /**
     * x轴放大比例
     */
    private float scaleNumX;
    /**
     * y轴放大比例
     */
    private float scaleNumY;
    /**
     * y轴预览放大比例
     */
    private float yScalePreviewNum;
    /**
     * x轴预览放大比例
     */
    private float xScalePreviewNum;
    /**
     * Toggled by showPreview. While it is true, the template overlay is hidden and replaced by a
     * blank image.
     */
    private boolean isPreview = false;
    /**
     * height and width hold the measured size of mIv4 in pixels. Both are 0 until the first layout
     * pass, and they are used as divisors in several scale calculations.
     */
    private int height = 0;
    private int width = 0;
    /**
     * The recoloured and scaled template. showPreview restores it to mIv4 when preview is switched
     * off.
     */
    private Bitmap getUrlBitmap;
    /**
     * Only the camera permission is requested. takePhoto does not launch the camera without it.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Path of the file created just before a camera capture. onActivityResult either loads it or
     * deletes it.
     */
    private String photoPath;
    private final int REQUEST_CODE_PHOTO_PICTURE = 110;
    /**
     * This code is used both for the camera intent and for the runtime permission request in
     * onCreate.
     */
    private final int REQUEST_TAKE_PHOTO_CODE = 111;
    /**
     * Counterparts of startMatrix, endMatrix and startPointF in print-pixel space (1181 by 2126).
     * Touch offsets are multiplied by scaleNumX and scaleNumY before being applied to them.
     */
    private Matrix startMatrix2 = new Matrix();
    private Matrix endMatrix2 = new Matrix();
    private PointF startPointF2 = new PointF();
    private boolean isCancle = false;
    /**
     * On the first ACTION_DOWN, startMatrix2 is seeded from the on-screen matrix. On every later
     * one it continues from endMatrix2, so the print matrix builds up across gestures.
     */
    private boolean isFstAdd = true;
    /**
     * Gate for MyHandler. It is true from onResume until onStop or onDestroy, and while it is
     * false every message is dropped.
     */
    private boolean isInpage = true;
    private Thread unicastThread;
    /**
     * Worker thread that composites and prints. onDestroy interrupts it, and saveBitmapToFile
     * clears the field when it finishes.
     */
    private Thread saveBitmapThread;
    /**
     * Debounce for the print button. Once runWithTime(5000L) is called, further taps are refused
     * for five seconds.
     */
    private ClickSleep mClickSleep = new ClickSleep();
    /**
     * 得到保存传递来的参数类
     */
    private ParmUtil getParam = new ParmUtil();
    final int ACT_FOR_RESULT_SEARCH = 2;
    /**
     * Path of the composited JPEG. saveBitmapToFile sets it, and onPageBegin returns it to the
     * print library.
     */
    private String savePath;
    /**
     * 打印任务
     */
    private CanonPrintJob mJob = createJob();
    /**
     * bitmapWidth and bitmapHeight hold the size of getUrlBitmap. They are set before the pre-draw
     * listener is added, because showAdaptiveImgIV4 divides by them.
     */
    private float bitmapWidth;
    /**
     * Matrix that fits and centres the template in mIv4. It is rebuilt on each call to
     * showAdaptiveImgIV4.
     */
    private Matrix avatarMatrix;
    private float bitmapHeight;
    /**
     * Dialog showing the upload QR code. Message 14 dismisses it when an uploaded picture arrives.
     */
    private MyDialog mMyDialog;
    /**
     * The mJob field initializer runs createJob while this is still null, so the first job starts
     * without printer defaults until setSelectedPrinter is called.
     */
    private CanonPrintDeviceBase mSelectedPrinter;
    /**
     * Listener for the BottomMenu that startGoPhoto opens. btn1 starts the camera flow and btn2
     * opens the gallery picker.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn1:
                    // The camera path needs mounted external storage. Otherwise only a toast is
                    // shown and nothing is launched.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        photoPath = SAVED_IMAGE_PATH + "/" + System.currentTimeMillis
                                () + ".jpg";
                        // The empty file is created before the capture. onActivityResult checks
                        // for this path, and deletes it when the capture is not kept.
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
                        Toast.makeText(CustomPicEsponActivity.this, "No SD Card!",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btn2:
                    // Gallery pick. The chosen image comes back through onActivityResult under
                    // REQUEST_CODE_PHOTO_PICTURE.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUEST_CODE_PHOTO_PICTURE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持键盘状态是隐藏的
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppManager.getAppManager().addActivity(this);         //添加到活动栈属性
        // This may finish the activity and open the splash screen, but onCreate still runs the
        // rest of its setup.
        validateAppStatus();
        setContentView(R.layout.activity_custom_espon);
        // Order matters here. initParm creates mHandler and the print manager, which
        // initUpLoadServer, initState and searchPrint need, and initView must run before initState
        // touches the views.
        initParm();
        initView();
        initUpLoadServer();
        initState();
        registerBoradcastReceiver();
        // The search starts only after initParm has registered this activity as the listener, so
        // onSearchBegin and onFindPrinter reach it.
        searchPrint();
        // Asked for at startup so that takePhoto, which checks the permission again, can open the
        // camera later.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_TAKE_PHOTO_CODE);
        }
    }

    /**
     * Searches only when the shared static printer list exists and is empty. Printers found by an
     * earlier screen are reused, and the refresh button clears the list first to force a new
     * search.
     */
    private void searchPrint() {
        if (ParmUtil.epsPrinterArrayList != null && ParmUtil.epsPrinterArrayList.size() == 0) {
            epManager.cancelFindPrinter();
            epPrinter = null;
            ParmUtil.epsPrinterArrayList.clear();
            // Any earlier search is cancelled and the list emptied before findPrinter starts a new
            // one.
            epManager.findPrinter(20);
        }
    }

    @Override
    public void onSearchBegin() {
        Log.i("onSearchBegin==", "------");
        proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.search_print) + "...", true);
        proDialog.show();//显示
    }

    /**
     * 搜索新发现的打印机
     *
     * @param epsPrinter
     */
    @Override
    public void onFindPrinter(EpsPrinter epsPrinter) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        ParmUtil.epsPrinterArrayList.add(epsPrinter);
    }

    @Override
    public void onSearchFinished(int result) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
    }

    /**
     * 初始化参数
     */
    private void initParm() {

        epManager = EPrintManager.instance();                                 //获取EPrintManager实例对象

        // The library is initialised before any listener is registered. onDestroy releases it with
        // releaseEscprLib.
        epManager.initEscprLib(this);

        CrashHandler.getInstance().init(getApplicationContext(), this);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        mWifiAdmin = new WifiAdmin(this);
        getComm = new CommonTool(this);
        mHandler = new MyHandler(this);
        epManager = EPrintManager.instance();
        epManager.addSearchListener(this);
        epManager.addPrintListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInpage = true;
    }

    /**
     * 初始化WebServer服务
     */
    private void initUpLoadServer() {
        // If start fails, the error is logged and the activity keeps running without the upload
        // server, which showQrCode then says. onDestroy stops the server.
        mUploadServer = new UploadServer(this, mHandler, 8080);
        try {
            //启动
            mUploadServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        bt_upload = findViewById(R.id.bt_upload);
        LinearLayout_back = findViewById(R.id.layout_back);
        bt_photo = findViewById(R.id.bt_photo);
        bt_preview = findViewById(R.id.bt_preview);
        bt_photo = findViewById(R.id.bt_photo);
        bt_send_file = findViewById(R.id.bt_send_file);
        bt_rotate_pic = findViewById(R.id.bt_rotate_pic);
        bt_photo_gallery = findViewById(R.id.bt_photo_gallery);
        bt_select_print = findViewById(R.id.bt_select_print);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_refresh = findViewById(R.id.bt_refresh);
        relativeLayout1 = findViewById(R.id.relativeLayout1);
        mIv5 = findViewById(R.id.s5);
        mIv4 = findViewById(R.id.s4);
        mIv2 = findViewById(R.id.s2);
        tv_size = findViewById(R.id.tv_size);

        lp = relativeLayout1.getLayoutParams();
        // For example, at a density of 2.0, 194 dp becomes 388 px and 290 dp becomes 580 px.
        lp.width = dip2px(getApplicationContext(), 194);
        lp.height = dip2px(getApplicationContext(), 290);
        relativeLayout1.setLayoutParams(lp);

        lp = mIv5.getLayoutParams();
        lp.width = dip2px(getApplicationContext(), 162);
        lp.height = dip2px(getApplicationContext(), 290);
        mIv5.setLayoutParams(lp);

        lp = mIv4.getLayoutParams();
        lp.width = dip2px(getApplicationContext(), 162);
        lp.height = dip2px(getApplicationContext(), 290);
        mIv4.setLayoutParams(lp);

        lp = mIv2.getLayoutParams();
        lp.width = dip2px(getApplicationContext(), 32);
        lp.height = dip2px(getApplicationContext(), 290);
        mIv2.setLayoutParams(lp);
        LinearLayout_back.setOnClickListener(this);
        bt_photo_gallery.setOnClickListener(this);
        bt_select_print.setOnClickListener(this);
        bt_upload.setOnClickListener(this);
        bt_photo.setOnClickListener(this);
        bt_preview.setOnClickListener(this);
        bt_send_file.setOnClickListener(this);
        bt_rotate_pic.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        bt_refresh.setOnClickListener(this);
    }

    private void initState() {

        tv_size.setText("180mm" + "*" + "120mm");
        // mIv5 gets a white background and the touch listener. Its matrix is applied only because
        // of the MATRIX scale type set next.
        mIv5.setDrawingCacheEnabled(true);
        // ImageView uses the matrix passed to setImageMatrix only with ScaleType.MATRIX, so this
        // setting is what makes dragging and pinching visible.
        mIv5.setScaleType(ImageView.ScaleType.MATRIX);
        mIv5.setOnTouchListener(this);
        mIv5.setBackgroundColor(Color.WHITE);
        mIv4.setScaleType(ImageView.ScaleType.MATRIX);
        mIv4.setDrawingCacheEnabled(true);
        //监听view获取成功时
        ViewTreeObserver vto = mIv4.getViewTreeObserver();
        // mIv4 has no size until layout, so measuring waits for the first global layout. The
        // listener then removes itself so it runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                width = mIv4.getWidth();
                height = mIv4.getHeight();
                try {
                    // scaleNumX and scaleNumY map screen pixels to the print space of 1181 by
                    // 2126. For example, a 324x580 view gives 1181/324 ≈ 3.645 and 2126/580 ≈
                    // 3.666.
                    scaleNumX = Float.parseFloat(String.valueOf(1181.0F / width));
                    scaleNumY = Float.parseFloat(String.valueOf(2126.0F / height));
                } catch (NumberFormatException e) {
                    scaleNumX = Float.parseFloat(String.valueOf(1181.0F / width));
                    scaleNumX = Float.parseFloat(String.valueOf(2126.0F / height));

                } catch (Exception e) {

                    scaleNumX = Float.parseFloat(String.valueOf(1181.0F / width));
                    scaleNumX = Float.parseFloat(String.valueOf(2126.0F / height));
                }
                //移除监听，否则会回调多次
                mIv4.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Posted only after measuring, so the handler's picture and template loads see
                // nonzero width and height.
                Message msg = new Message();
                msg.what = 15;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Converts dp to pixels and rounds to the nearest integer by adding 0.5 before truncating. For
     * example, 194 dp at a density of 2.75 is 533.5 + 0.5, which gives 534.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Click Event
     *
     * @param v This is the View that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_photo:
                startGoPhoto();
                break;
            // This screen is finished after the gallery screen opens, so going back does not
            // return here.
            case R.id.bt_photo_gallery:        //照片库
                Intent photoGalleryIntent = new Intent(this, PhotoGalleryActivity.class);
                photoGalleryIntent.putExtra("IS_BACK_MAIN_POSITION", 4);
                startActivity(photoGalleryIntent);
                finish();
                break;
            case R.id.bt_select_print:            //选择打印机
                openPrinterDialog();
                break;
            case R.id.bt_refresh:            //刷新 重新搜索打印机
                // Clearing first makes searchPrint's empty-list check pass, so a new search always
                // starts.
                ParmUtil.epsPrinterArrayList.clear();
                searchPrint();
                break;
            case R.id.bt_preview:            //预览
                showPreview();
                break;
            case R.id.bt_rotate_pic:
                // Each tap advances rotateNum by 90 and wraps from 270 back to 0. rotatePic turns
                // the image another 90 degrees each time and uses the angle only to choose which
                // axis to fit.
                if (rotateBitmap != null) {
                    if (rotateNum == 270) {
                        rotateNum = 0;
                    } else {
                        rotateNum += 90;
                    }
                    rotatePic(rotateNum);
                }
                break;
            case R.id.bt_send_file:
                // Printing needs a printer picked through the dialog, or one restored from saved
                // state.
                if (epPrinter == null) {
                    getComm.showText(getString(R.string.show_result_tip7));
                } else {
                    if (!mClickSleep.isRuning()) {  //检查是否在运行，开始发送文件
                        // Starts the background composite and print, then locks the button for 5
                        // s. A tap inside that window shows show_state80 instead.
                        savePicSendFile();
                        mClickSleep.runWithTime(5000L);
                    } else {
                        getComm.showText(getString(R.string.show_state80));
                    }
                }
                break;
            case R.id.bt_upload:
                showQrCode();
                break;
            case R.id.bt_cancel://取消任务
                if (epManager != null) {
                    epManager.cancelPrint();
                }

                break;
            case R.id.layout_back:
                this.finish();

                break;
            default:
                break;
        }
    }

    /**
     * Product new job.<br>
     * Return new CanonPrintJob() if you create new job.<br>
     */
    private CanonPrintJob createJob() {
        CanonPrintJob localJob = new CanonPrintJob();
        if (mSelectedPrinter != null) {
            // Use default configuration of the selected printer.
            localJob.setDefaultPrintConfiguration(getBaseContext(), mSelectedPrinter);
        }
        return localJob;
    }

    /**
     * Setting CanonPrintDeviceBase object in CustomPicEsponActivity class.
     *
     * @param aSelectedPrinter
     */
    private void setSelectedPrinter(CanonPrintDeviceBase aSelectedPrinter) {
        mSelectedPrinter = aSelectedPrinter;
        if (mSelectedPrinter != null) {
            // Reset job
            mJob.setDefaultPrintConfiguration(this.getBaseContext(), mSelectedPrinter);
        } else {
            mJob = createJob();
        }
    }

    /**
     * The dialog items are built from the shared printer list in its current order, so the tapped
     * index `which` selects the matching entry. An empty list gives a dialog with no items.
     */
    private void openPrinterDialog() {
        //对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_print));
        List<String> items = new ArrayList<>();
        for (EpsPrinter epsPrinter : ParmUtil.epsPrinterArrayList) {
            items.add(epsPrinter.getModelName());
        }
        String[] strItems = items.toArray(new String[items.size()]);
        //设置内容
        builder.setItems(strItems, new DialogInterface.OnClickListener() {//设置内容项目
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking a printer stops the search that is still running.
                epManager.cancelFindPrinter();//取消搜索打印机
                epPrinter = ParmUtil.epsPrinterArrayList.get(which);
                if (epPrinter == null) {
                    tv_size.setText("180mm" + "*" + "120mm");
                } else {
                    tv_size.setText(epPrinter.getModelName() + " " + "180mm" + "*" + "120mm");
                    // The choice is stored in the EPSetting singleton, which startPrint reads
                    // later.
                    EPSetting epSetting = EPSetting.instance();
                    epSetting.setSelEpsPrinter(epPrinter);
                }
            }
        });
        builder.show();
    }

    /**
     * 展示二维码
     */
    private void showQrCode() {
        //获取wifi管理服务
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        //获取当前连接所有信息
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ipAddress = mWifiAdmin.ipIntToString(wifiInfo.getIpAddress());
        //设置端口号
        String url = "http://" + ipAddress + ":8080";
        if ("".equals(url)) {
            Toast.makeText(this, "没有输入任何内容，无法生成二维码", Toast.LENGTH_SHORT).show();
        } else if (!mUploadServer.isAlive()) {
            // The upload server did not start (see initUpLoadServer): no address to show.
            getComm.showText(getString(R.string.tip_failed_operation));
        } else {
            /**
             * 输入类型：QRCodeEncoder(Context context, int dimension,
             * String contents)
             * context：上下文
             * dimension：生成图片的尺寸
             * contents:输入的内容
             */
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(this, 240, url);
            try {
                //生成二维码
                Bitmap b = qrCodeEncoder.encodeAsBitmap();
                View myView = getLayoutInflater().inflate(R.layout.show_code_dialog, null);
                ImageView iv_qr_code = (ImageView) myView.findViewById(R.id.iv_qrcode);
                // Kept in mMyDialog so that message 14 can close it once an upload has been
                // received.
                mMyDialog = new MyDialog(this, 0, 0, myView, R.style.MyDialogOne);
                mMyDialog.setCancelable(true);
                mMyDialog.show();
                iv_qr_code.setImageBitmap(b);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start photograph
     */
    private void startGoPhoto() {
        // The BottomMenu sends its button taps to clickListener, which handles camera and gallery.
        menuWindow = new BottomMenu(CustomPicEsponActivity.this, clickListener);
        menuWindow.show();
    }

    /**
     * Show then start save bitmap to file.
     */
    private void savePicSendFile() {
        isCancle = true;
        mIv4.setBackgroundColor(Color.TRANSPARENT);
        mIv4.invalidate();
        tempBitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.empty1);
        mIv4.setImageBitmap(tempBitmap);
        mIv5.setBackgroundColor(Color.WHITE);
        mIv4.invalidate();
        mIv5.invalidate();
        proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading) + "...", true);
        proDialog.show();//显示
        // The composite is done on a worker thread, and saveBitmapToFile also starts the print
        // from that thread.
        saveBitmapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveBitmapToFile();
            }
        });
        saveBitmapThread.start();
    }

    /**
     * 将图片旋转90度并重新显示
     *
     * @param type 当前旋转角度
     */
    private void rotatePic(int type) {
        Bitmap rotateHBitmap = adjustPhotoRotation(rotateBitmap, 90);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        rotateHBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageByte = baos.toByteArray();
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageByte)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        rotateBitmap = resource;
                        // At 90 or 270 the picture lies on its side and is fitted by width: 1181
                        // print pixels, and the view width on screen. At 0 or 180 it is fitted by
                        // height: 2126 print pixels, and the view height.
                        if (type == 90 || type == 270) {
                            // For example, a rotated image 1000 px wide gives 1181 / 1000 = 1.181,
                            // so scaleBitmap comes out 1181 px wide.
                            float scaleNumOne = 1181.0F / resource.getWidth();
                            scaleBitmap = scaleBitmap(resource, scaleNumOne);
                            float scaleNumBg = (float) width / resource.getWidth();
                            Bitmap scaleBitmapH = scaleBitmap(resource, scaleNumBg);
                            mIv5.setImageBitmap(scaleBitmapH);
                        } else {
                            float scaleNumOne = 2126.0F / resource.getHeight();
                            scaleBitmap = scaleBitmap(resource, scaleNumOne);
                            float scaleNumBg = (float) height / resource.getHeight();
                            Bitmap scaleBitmapH = scaleBitmap(resource, scaleNumBg);
                            mIv5.setImageBitmap(scaleBitmapH);
                        }

                    }
                });
    }

    /**
     * 缩放图片
     *
     * @param bitmap  原图片
     * @param scaleNo 放大倍数
     * @return
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, float scaleNo) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleNo, scaleNo);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * 旋转图片
     *
     * @param originalBitmap 原Bitmap
     * @param degree         旋转角度
     * @return Bitmap
     */
    private Bitmap adjustPhotoRotation(Bitmap originalBitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degree, (float) originalBitmap.getWidth() / 2,
                (float) originalBitmap.getHeight() / 2);
        float translateX;
        float translateY;
        // For 90 degrees, the total translation is set to (h, 0), so (x, y) maps to (h - y, x).
        // For example, with w = 4000 and h = 3000, (0, 0) goes to (3000, 0) and (4000, 3000) goes
        // to (0, 4000), which fills the 3000x4000 target.
        if (degree == 90) {
            translateX = originalBitmap.getHeight();
            translateY = 0;
        } else {
            translateX = originalBitmap.getHeight();
            translateY = originalBitmap.getWidth();
        }
        float[] values = new float[9];
// 获取矩阵信息
        matrix.getValues(values);
// 计算平移距离
        translateX -= values[Matrix.MTRANS_X];
        translateY -= values[Matrix.MTRANS_Y];
// 将平移功能添加到Matrix中
        matrix.postTranslate(translateX, translateY);
        Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getHeight(),
                originalBitmap.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(originalBitmap, matrix, paint);
        return resultBitmap;
    }

    /**
     * Toggles preview. Turning it on hides the template behind a blank image. Turning it off
     * restores the translucent tint and, if it was loaded, the template bitmap.
     */
    private void showPreview() {
        if (!isPreview) {
            mIv4.setBackgroundColor(Color.TRANSPARENT);
            mIv4.invalidate();
            Bitmap emptyBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.empty1);
            mIv4.setImageBitmap(emptyBitmap);
            mIv5.setBackgroundColor(Color.WHITE);
            mIv4.invalidate();
            mIv5.invalidate();
            isPreview = true;
        } else {
            mIv5.setBackgroundColor(Color.WHITE);
            mIv4.setBackgroundColor(Color.parseColor("#401C87C0"));
            mIv5.invalidate();
            mIv4.invalidate();

            if (getUrlBitmap != null) {
                mIv4.setImageBitmap(getUrlBitmap);
            }
            isPreview = false;
        }
    }

    /**
     * Print job start notification.<br>
     * Please describe the processing you want to perform at the start of job.
     */
    @Override
    public void onPrintBegin() {
        // Dialogs must be shown on the UI thread, so the loading dialog is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                proDialog = LoadingDialog.getLoadingDialog(CustomPicEsponActivity.this, getString(R.string.show_state32) + "...", true);
                proDialog.show();
            }
        });
    }

    @Override
    public void onPrintPause(int reason, int error, EpsStatus epsStatus) {

    }

    @Override
    public void onPrintResume() {

    }

    /**
     * Page start notification.<br>
     * Returns the raster image file to print for the page.
     *
     * @param aPageNumber Page number
     * @return Raster image file to print (absolute path)
     */
    @Override
    public String onPageBegin(int aPageNumber) {
        // Same file for every page
        return savePath;
    }

    /**
     * Print page end notification.<br>
     * Returns whether to print the next page.<br>
     *
     * @param aPageNumber aPageNumber
     */
    @Override
    public boolean onPageFinished(int aPageNumber) {
        // The progress dialog is closed after every page, whatever the result.
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        // This returns false once the last page is done. For example, with a total of 1, page 1
        // gives false.
        if (aPageNumber >= EPSetting.instance().getTotalPages()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Print job end notification.<br>
     * Please describe the processing you want to perform at the end of job.<br>
     *
     * @param aResult Print result.
     */
    @Override
    public void onPrintFinished(int aResult) {
        // Every result closes the progress dialog. The three listed result codes each show their
        // own message, and any other code closes the dialog without a message.
        switch (aResult) {
            case 131073:
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
                getComm.showText(getString(R.string.show_state52));
                break;
            case 131074:
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
                getComm.showText(getString(R.string.show_result_tip2));
                break;
            case 131075:
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
                getComm.showText(getString(R.string.show_result_tip3));
                break;
            default:
                if (proDialog != null && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onCleaningTime(int time) {

    }

    @Override
    public void onPrintAutoContinue() {

    }

    /**
     * 图片缩放
     *
     * @return
     */
    public static Bitmap scaleImage(Bitmap BitmapOrg) {
        if (BitmapOrg == null) {
            return null;
        }
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();

        // 宽度略微放大，高度略微缩小
        Matrix matrix = new Matrix();
        matrix.postScale(1.01f, 0.99f);

        //得到新的图片
        Bitmap resizeBitmap;
        // The input bitmap is recycled after this, so callers must not draw it again.
        resizeBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);

        /*******判空处理、内存回收处理 开始********/
        boolean isNotNull = BitmapOrg != null;
        if (!BitmapOrg.isRecycled() & isNotNull) {
            BitmapOrg.recycle();
        }
        /**********判空处理、内存回收处理 结束********/
        return resizeBitmap;
    }

    /**
     * 放大缩小图片
     *
     * @param bitmap
     * @param w
     * @param h
     * @return
     */
    private Bitmap zoomImg(Bitmap bitmap, int w, int h, boolean fitWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWight1 = (float) w / width;
        float scaleWight2 = (float) h / height;
        // 矩阵
        Matrix matrix = new Matrix();
        // 设置图片的放大或缩小
        if (fitWidth) {
            matrix.postScale(scaleWight1, scaleWight1, 0f, 0f);
        } else {
            matrix.postScale(scaleWight2, scaleWight2, 0f, 0f);
        }
        // 产生新的Bitmap
        Bitmap newbit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbit);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 绘制放大或缩小后的图片
        canvas.drawBitmap(bitmap, matrix, paint);
        return newbit;
    }

    /**
     * 保存图片
     *
     * @param bmp 保存的图片
     * @param f   保存的地址
     * @param DPI 分辨率
     */
    public void saveFileDpi(Bitmap bmp, File f, int DPI) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();//为了得到需要的流
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bs);//得到流
            byte[] datas = bs.toByteArray();
            bs.close();

            FileOutputStream out = new FileOutputStream(f);
            out.write(datas);
            out.close();
            Log.e("aaa", "saved");
        } catch (Exception e) {
            Log.e("aaa", "Wrong in Class 'BitmapToPng'");
            Log.e("aaa", e.getMessage());
        }
    }

    /**
     * 旋转图片
     *
     * @param source
     * @param angle
     * @return
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, w, h, matrix, false);
        if (bitmap.equals(source)) {
            return bitmap;
        } else {
            source.recycle();
            return bitmap;
        }
    }

    /**
     * 保存图片到文件并开始打印
     */
    private void saveBitmapToFile() {
        /**
         * 把旋转缩放完成的部分取出,画在temp图片上,然后存入缓存目录
         */
        if (endMatrix2 != null) {
            // endMatrix2 carries the user's drag and pinch in print pixels, so the photo lands
            // where it appeared on screen.
            tempBitmap = bitmapToMatrix(scaleBitmap, endMatrix2);
        } else {
            tempBitmap = scaleBitmap;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(1417, 2126, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        /*********
         * 缩放左侧边框图片并画到画布上
         */
        Bitmap show = decodeResource(getResources(),
                R.mipmap.left_box180);

        // The side image is fitted to 2126 px tall inside a 236x2126 slot and drawn at (24, 12).
        // The photo is drawn from x = 236 + 36 = 272.
        Bitmap bit = zoomImg(show, 236, 2126, false);
        canvas.drawBitmap(bit, 24, 12, paint);
        if (tempBitmap != null) {
            canvas.drawBitmap(scaleImage(tempBitmap), 236 + 36, 12, paint);
        }
        // One fixed cache file name is used. Any old copy is deleted first so that the new
        // composite replaces it.
        savePath = getDiskCacheDir(getApplicationContext()) + "/svae_img.jpg";
        File f = new File(savePath);
        if (f.exists()) {
            f.delete();
        }
        // The page is turned 180 degrees before it is written.
        saveFileDpi(rotateBitmap(bitmap, 180), f, 300);
        bitmap.recycle();
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        if (saveBitmapThread != null) {
            saveBitmapThread.interrupt();
            saveBitmapThread = null;
        }
        // If a print is already running, the file is still written but no new job is started.
        if (EPrintManager.instance().isPrintBusy()) {
            return;
        }
        // Set up of print setting
        EPSetting epSetting = EPSetting.instance();
        // set paper size
        epSetting.setSelPageAttri(new PageAttribute(0x1C, 0x26, 0x02));
        // set output direction to port
        epSetting.setPrintDirection(0);
        // set output color to colour
        epSetting.setColorMode(0);
        // set paper source
        epSetting.setPaperSource(0x80);
        // set borderless off (trim)
        epSetting.setBorderless(false);
        // set double side off
        epSetting.setDuplexPrint(false);
        // set total pages
        epSetting.setTotalPages(1);
        // set imagefile path
        epSetting.setTemporaryImageFilePath(savePath);
        // startPrint calls back into onPrintBegin, onPageBegin (which returns savePath) and
        // onPageFinished.
        if (epManager != null) {
            epManager.startPrint();
        } else {
            getComm.showText(getString(R.string.show_result_tip7));
        }
    }

    /**
     * 按矩阵把Bitmap画到白色底图上
     *
     * @param bitmap
     * @return
     */
    private static Bitmap bitmapToMatrix(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmapTemp = Bitmap.createBitmap(1181, 2126, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapTemp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, matrix, paint);
        return bitmapTemp;
    }

    /**
     * Sets inTargetDensity to the resource's own density, so BitmapFactory does not rescale for
     * the screen density and the bitmap keeps the file's pixel size.
     */
    private Bitmap decodeResource(Resources resources, int id) {

        TypedValue value = new TypedValue();

        resources.getValue(id, value, true);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);

    }

    /**
     * Returns the application's label string, or null when the lookup throws.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(photoPath);
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // IllegalArgumentException is caught because getDistance reads pointer index 1, and
        // MotionEvent throws that exception when the pointer index is out of range.
        try {
            // 屏蔽父布局对子级Touch事件的拦截
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                //单点触屏
                case MotionEvent.ACTION_DOWN:
                    //getImageMatrix返回应用于此视图中的图像的矩阵。
                    startMatrix.set(mIv5.getImageMatrix());
                    // The first gesture seeds the print matrix from the on-screen one. Later
                    // gestures continue from the last print matrix, so the two stay matched across
                    // gestures.
                    if (isFstAdd) {
                        startMatrix2.set(startMatrix);
                        isFstAdd = false;
                    } else {
                        startMatrix2.set(endMatrix2);
                    }
                    startPointF.set(event.getX(), event.getY());
                    // The down point converted to print pixels. It is the pivot when a pinch is
                    // scaled in print space.
                    startPointF2.set(event.getX() * scaleNumX, event.getY() * scaleNumY);
                    MODE = MODE_DRAG;
                    break;

                //多点触屏
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Both matrices restart from what is currently shown, so a pinch builds on the
                    // last drag.
                    startMatrix.set(endMatrix);
                    distance = getDistance(event);
                    startMatrix2.set(endMatrix2);
                    MODE = MODE_SCALE;
                    break;

                //ACTION_UP, ACTION_POINTER_UP
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    MODE = MODE_NONE;
                    break;

                //触屏移动时
                case MotionEvent.ACTION_MOVE:
                    if (MODE == MODE_DRAG) {
                        //set会覆盖掉原来的设置，post会在原有的基础上叠加
                        endMatrix.set(startMatrix);
                        //位移=现在的点-一开始的点
                        endMatrix.postTranslate(event.getX() - startPointF.x, event.getY()
                                - startPointF.y);
                        endMatrix2.set(startMatrix2);
                        // The same finger offset is scaled per axis. For example, a 50 px move
                        // right with scaleNumX ≈ 3.645 moves the print image about 182 px.
                        endMatrix2.postTranslate((event.getX() - startPointF.x) * scaleNumX, (event.getY() - startPointF.y) * scaleNumY);
                    } else if (MODE == MODE_SCALE) {
                        //多只手指移动
                        scaleMultiple = getDistance(event) / distance;
                        endMatrix.set(startMatrix);
                        // The pinch pivots on the first finger's down point, not on the midpoint
                        // between the fingers.
                        endMatrix.postScale(scaleMultiple, scaleMultiple, startPointF.x, startPointF.y); // 縮放比例
                        endMatrix2.set(startMatrix2);
                        endMatrix2.postScale(scaleMultiple, scaleMultiple, startPointF2.x, startPointF2.y); // 縮放比例

                    }
                    break;
            }
            //We have to apply imagematrix every time on touch.
            mIv5.setImageMatrix(endMatrix); //Input image in picture
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Every event is consumed, so the view keeps receiving the later MOVE and UP events of the
        // gesture.
        return true;
    }

    /**
     * 触摸事件两点之间的距离
     *
     * @param event
     * @return
     */
    private static float getDistance(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("espon", "onSaveInstanceState()");
        // The chosen printer is kept across recreation. putParcelable requires EpsPrinter to be
        // Parcelable.
        outState.putParcelable("epPrinter", epPrinter);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("espon", "onRestoreInstanceState()");
        // Applies the restored printer to the label and to EPSetting, the same way as picking it
        // in the dialog.
        epPrinter = savedInstanceState.getParcelable("epPrinter");
        if (epPrinter == null) {
            tv_size.setText("180mm" + "*" + "120mm");
        } else {
            tv_size.setText(epPrinter.getModelName() + " " + "180mm" + "*" + "120mm");
            EPSetting epSetting = EPSetting.instance();
            epSetting.setSelEpsPrinter(epPrinter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHOTO_PICTURE) {    //相册选择图片
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplication(), getString(R.string.show_result_tip6), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // A missing result Intent or URI throws here. The exception is only logged and no
                // picture is loaded.
                Uri selectImage = data.getData();
                loadPicToview(selectImage, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO_CODE) {//相机拍摄图片
            try {
                File mediaFile = new File(photoPath);
                // A cancelled camera leaves the empty file made for it, which is removed.
                if (resultCode == RESULT_OK && mediaFile.exists()) {
                    loadPicToview(mediaFile, false);
                } else {
                    mediaFile.delete();
                    Toast.makeText(this, getString(R.string.show_result_tip5), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * source may be a URL string, a Uri or a File. On success, the photo replaces rotateBitmap and
     * rotateNum goes back to 0, a print copy is fitted to 2126 px tall, and a screen copy is
     * fitted to the view height.
     */
    private void loadPicToview(Object source, boolean isUrl) {
        //设置不缓存到SD卡
        RequestOptions mRequestOptionsDisk = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
        //设置不缓存到内存
        RequestOptions mRequestOptionsMemory = new RequestOptions().skipMemoryCache(true);
        //Glide缓存机制
        RequestOptions mRequestOptions;
        if (isUrl) {
            //磁盘缓存，适用于加载网络图片，一旦图片加载一次后就会被缓存到磁盘，后续就可以不用再请求网络加载了。
            mRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
        } else {
            //不设置缓存
            mRequestOptions = mRequestOptionsDisk;
        }
        // The memory cache is always skipped, and the disk cache is skipped too unless isUrl is true.
        // upload.jpg is always loaded from the same path, so skipping both makes each load read
        // the current file rather than an earlier decode.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(source)
                .apply(mRequestOptions)
                .apply(mRequestOptionsMemory)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Log.e("mBitmapHeight4==", resource.getHeight() + "");
                        rotateBitmap = resource;
                        rotateNum = 0;
                        // For example, an image 4000 px tall gives 2126/4000 = 0.5315 for the
                        // print copy and, with a 580 px view, 580/4000 = 0.145 for the screen
                        // copy.
                        float scaleNumOne = 2126.0F / resource.getHeight();
                        scaleBitmap = scaleBitmap(resource, scaleNumOne);
                        float scaleNumBg = (float) height / resource.getHeight();
                        Bitmap scaleBitmapH = scaleBitmap(resource, scaleNumBg);
                        Log.e("showBitmapHeight4==", scaleBitmapH.getHeight() + "");
                        mIv5.setImageBitmap(scaleBitmapH);
                    }
                });
    }

    /**
     * Uses the external cache when storage is mounted or not removable, and the internal cache
     * otherwise.
     */
    private String getDiskCacheDir(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key always finishes this screen, and the event is reported as handled.
            case KeyEvent.KEYCODE_BACK:            //拦截返回键并关闭当前页面
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Turns Bluetooth ACL connect and disconnect broadcasts into handler messages 1 and 0, which
     * update ParmUtil.isConnectBle and show a toast.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);

            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void registerBoradcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        //注册监听
        registerReceiver(stateChangeReceiver, intentFilter);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Loads upload.jpg from the cache directory into mIv5 if it exists, and does nothing if it
     * does not. The Handler is created inside runOnUiThread, so it is bound to the main looper.
     */
    private void showHtmlPic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().post(new Runnable() {
                    public void run() {
                        String savePath = getDiskCacheDir(CustomPicEsponActivity.this) + "/upload.jpg";
                        File f = new File(savePath);
                        if (f.exists()) {
                            Uri uri = Uri.fromFile(f);
                            loadPicToview(uri, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * 处理上传图片完成后的后台反馈
     *
     * @param data 后台反馈的数据
     */
    private void handlerUploadPic(String data) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String type = jsonObject.getString("type");
            if (type.equals("success")) {
                getComm.showText(getString(R.string.tip_successful_operation));
            } else {
                getComm.showText(getString(R.string.tip_failed_operation));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理打印工具的后台反馈
     *
     * @param data
     */
    private void handlerPrintTool(String data) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String type = jsonObject.getString("type");
            if (type.equals("success")) {
                getComm.showText(getString(R.string.tip_successful_operation));
            } else {
                getComm.showText(getString(R.string.tip_failed_operation));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到模板底片
     */
    private void initBackFilmToView() {
        GlideApp.with(getApplicationContext())
                .asBitmap()
                .load(ParmUtil.modelUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // If height is still 0, scaleNum keeps its earlier value, which starts at
                        // 0f.
                        if (height != 0) {
                            scaleNum = (float) height / resource.getHeight();
                        }
                        Bitmap mBitmap = scaleBitmap(resource, scaleNum);
                        yScalePreviewNum = 0;
                        xScalePreviewNum = 0;
                        if (!ParmUtil.modelSizeY.equals("")
                                && !ParmUtil.modelSizeY.equals("null")
                                && width != 0
                                && height != 0
                                && ParmUtil.modelSizeY != null) {
                            try {
                                // modelSizeY is capped at 6920, so yScalePreviewNum never goes
                                // above 1. For example, 3460 gives 0.5, and 8000 is cut to 6920,
                                // giving 1.
                                if (Float.parseFloat(ParmUtil.modelSizeY) > 6920) {
                                    ParmUtil.modelSizeY = String.valueOf(6920);
                                }
                                //液晶屏通过底片高度的比例等比例放大或缩小
                                yScalePreviewNum = Float.parseFloat(String.valueOf(
                                        Float.parseFloat(ParmUtil.modelSizeY)
                                        / 6920));
                                //宽度按底片宽的比例
                                xScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeX) / 4000));
                                // The preview scale is set before the listener is added, because
                                // showAdaptiveImgIV4 needs bitmapWidth, bitmapHeight and
                                // yScalePreviewNum.
                                getUrlBitmap = scaleBitmap(replaceBitmapColor(mBitmap, Color.RED), yScalePreviewNum);
                                bitmapWidth = getUrlBitmap.getWidth();
                                bitmapHeight = getUrlBitmap.getHeight();
                                mIv4.setImageBitmap(getUrlBitmap);
                                //设置监听 用来获取view创建时的宽和高
                                mIv4.getViewTreeObserver().addOnPreDrawListener(CustomPicEsponActivity.this);
                            } catch (NumberFormatException e) {
                                // If a size does not parse, the height-fitted template is shown as
                                // it is, without recolouring or centring.
                                getUrlBitmap = mBitmap;
                                mIv4.setImageBitmap(getUrlBitmap);
                            } catch (Exception e) {
                                yScalePreviewNum = Float.parseFloat(String.valueOf(
                                        Float.parseFloat(ParmUtil.modelSizeY)
                                        / 6920));
                                //宽度按底片宽的比例
                                xScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeX) / 4000));
                                getUrlBitmap = scaleBitmap(replaceBitmapColor(mBitmap, Color.RED), yScalePreviewNum);
                                bitmapWidth = getUrlBitmap.getWidth();
                                bitmapHeight = getUrlBitmap.getHeight();
                                mIv4.setImageBitmap(getUrlBitmap);
                                //设置监听 用来获取view创建时的宽和高
                                mIv4.getViewTreeObserver().addOnPreDrawListener(CustomPicEsponActivity.this);
                            }
                        } else {
                            getUrlBitmap = mBitmap;
                            mIv4.setImageBitmap(getUrlBitmap);
                        }
                    }
                });
    }

    /**
     * 将非透明像素中黑色和浅色区域设为透明，其余设为指定颜色
     */
    private static Bitmap replaceBitmapColor(Bitmap oldBitmap, int newColor) {
        //为了不改变原图，我们创建一个原图的copy
        Bitmap mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int mBitmapWidth = mBitmap.getWidth();
        int mBitmapHeight = mBitmap.getHeight();
        for (int i = 0; i < mBitmapHeight; i++) {
            for (int j = 0; j < mBitmapWidth; j++) {
                //获取某个像素的color值，然后比较；color值改变之后重新设置
                int color = mBitmap.getPixel(j, i);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                if (color != 0) {//非透明色
                    if (r == 0 && b == 0 && g == 0) {
                        mBitmap.setPixel(j, i, Color.TRANSPARENT);
                    } else {
                        if (r > 100 && b > 100 && g > 100) {//白色区域
                            mBitmap.setPixel(j, i, Color.TRANSPARENT);
                        } else {
                            mBitmap.setPixel(j, i, newColor);
                        }
                    }
                }
            }
        }
        return mBitmap;
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.sendEmptyMessage(1025);
        isInpage = false;
    }

    @Override
    public boolean onPreDraw() {
        //让mIv4对应的监听器移除
        if (mIv4 != null) {
            mIv4.getViewTreeObserver().removeOnPreDrawListener(this);
            showAdaptiveImgIV4();
        }
        // 取消本次绘制
        return false;
    }

    /**
     * 自适应展示iv4的图片
     */
    protected void showAdaptiveImgIV4() {
        //创建一个矩阵并进行相关初始化。
        avatarMatrix = new Matrix();
        //创建一个图片的缩放比例
        displayWidth = mIv4.getWidth();
        displayHeight = mIv4.getHeight();
        float scaleWidth = displayWidth / bitmapWidth;
        float scaleHeight = displayHeight / bitmapHeight;
        float scale = Math.min(scaleWidth * yScalePreviewNum, scaleHeight * yScalePreviewNum);//取最小的缩放比例
        //自适应展示图片的实际显示宽高
        displayWidth = (int) (bitmapWidth * scale);
        displayHeight = (int) (bitmapHeight * scale);
        avatarMatrix.postScale(scale, scale);
        //居中显示
        avatarMatrix.postTranslate(Math.abs(findViewById(R.id.s4).getWidth() - displayWidth) / 2, Math.abs(findViewById(R.id.s4).getHeight() - displayHeight) / 2);
        mIv4.setImageMatrix(avatarMatrix);
    }

    /**
     * 验证App状态
     */
    private void validateAppStatus() {
        if (AppStatusManager.getInstance() != null) {
            if (AppStatusManager.getInstance().getAppStatus() == -1) {
                protectApp();
            }
        } else {
            protectApp();
        }
    }

    /**
     * Finishes every activity tracked by AppManager and then opens SplashActivity.
     */
    private void protectApp() {
        AppManager.getAppManager().finishAllActivity();
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        //释放搜索实例
        if (epManager != null) {
            epManager.cancelFindPrinter();
        }
        ParmUtil.epsPrinterArrayList.clear();
        //  Free EscprLib.
        epManager.releaseEscprLib(this);
        if (mUploadServer != null) {
            mUploadServer.stop();
        }
        isInpage = false;
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(stateChangeReceiver);
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
            proDialog = null;
        }
        if (unicastThread != null) {
            unicastThread.interrupt();
            unicastThread = null;
        }
        if (saveBitmapThread != null) {
            saveBitmapThread.interrupt();
            saveBitmapThread = null;
        }
    }

    /**
     * 需要进行适配的宽或者高
     *
     * @return 返回总宽
     */
    @Override
    public float getSizeInDp() {
        return 750.0F;
    }

    /**
     * 是否以宽为标准
     *
     * @return
     */
    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    /**
     * Holds the activity only weakly, so messages still queued do not keep a destroyed activity
     * alive. Messages are dropped while isInpage is false.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CustomPicEsponActivity> mWeakReference;
        private String backData;

        public MyHandler(CustomPicEsponActivity supportedActivity) {
            this.mWeakReference = new WeakReference<>(supportedActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomPicEsponActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            } else {
                CustomPicEsponActivity supportedActivity = mWeakReference.get();
                if (supportedActivity != null && supportedActivity.isInpage) {
                    switch (msg.what) {
                        case 15:    //初始化图片和底片
                            // A preselected URL is loaded with disk caching. The template is
                            // loaded either way.
                            if (!ParmUtil.selectPicUrl.equals("")
                                    && ParmUtil.selectPicUrl.length() > 0) {
                                supportedActivity.loadPicToview(ParmUtil.selectPicUrl, true);
                            }
                            supportedActivity.initBackFilmToView();
                            break;
                        case 0:     //蓝牙断开
                            ParmUtil.isConnectBle = false;
                            supportedActivity.getComm.showText(supportedActivity.getString(R.string.tip_ble_close));
                            break;
                        case 1:     //蓝牙连接
                            ParmUtil.isConnectBle = true;
                            supportedActivity.getComm.showText(supportedActivity.getString(R.string.tip_ble_connected));
                            break;
                        case 6:     //wifi断开
                            // Message 6 carries a string in obj, and only the exact text "BREAK;"
                            // marks the Wi-Fi as disconnected.
                            this.backData = (String) msg.obj;
                            if (this.backData.equals("BREAK;")) {
                                ParmUtil.isConnectWifi = false;
                                supportedActivity.getComm.showText(supportedActivity.getString(R.string.tip_wifi_close));
                            }
                            break;
                        case 21:    //上传图片
                            this.backData = (String) msg.obj;
                            Log.e("UPLOAD_PIC==", this.backData);
                            if (backData != null) {
                                supportedActivity.handlerUploadPic(backData);
                            }
                            break;
                        case 18:
                            this.backData = (String) msg.obj;
                            if (backData != null) {
                                supportedActivity.handlerPrintTool(backData);
                            }
                            break;
                        case 14:    //显示网页上传的图片
                            if (supportedActivity.mMyDialog != null
                                    && supportedActivity.mMyDialog.isShowing()) {
                                supportedActivity.mMyDialog.dismiss();
                            }
                            supportedActivity.showHtmlPic();
                            break;
                        case 17:
                            supportedActivity.getComm.showText(supportedActivity.getString(R.string.tip_failed_operation));
                            break;
                        case 1024:  //更新打印机状态
                            ((PrinterItem) msg.obj).updateStatus();
                            break;
                        case 1025:  //停止搜索Canon打印机
                            CanonPrintDevice.stopDiscovery();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Wraps a CanonPrintDeviceBase. Its status is filled in asynchronously by updateStatus, and
     * until a status arrives toString gives only the printer name.
     */
    public static class PrinterItem {
        private CanonPrintDeviceBase device = null;
        private CanonPrinterStatus status = null;

        private PrinterItem(CanonPrintDeviceBase device) {
            this.device = device;
            this.status = null;
        }

        private void updateStatus() {
            // The callback only stores the status it receives. Nothing is refreshed here, so a
            // later toString picks the new status up.
            device.getStatus(new CanonStatusCallback() {
                @Override
                public void onGotStatus(CanonPrinterStatus printerStatus) {
                    status = printerStatus;
                }
            });
        }

        @Override
        public String toString() {
            if (this.status == null) {
                return this.device.getPrinterName();
            } else {
                return this.device.getPrinterName() + "(" + this.device.getDeviceHash() + ") - Ready:" + this.device.isReadyDevice();
            }
        }
    }


}
