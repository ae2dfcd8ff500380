/*
 * Lets the user load a picture from the camera, the gallery, a phone-to-phone upload through a
 * local HTTP server or a preselected URL, place it by dragging and pinching over a tinted template
 * layer, and print the composed page on a Canon inkjet printer through the Canon print SDK. The
 * loaded bitmap is kept at full size in rotateBitmap, scaled for printing into scaleBitmap and for
 * display onto mIv5. Each gesture is tracked twice: endMatrix in view pixels for the screen and
 * endMatrix2 in print pixels. On send, saveBitmapToFile composes a 1417 by 2126 page on a worker
 * thread, writes it as a JPEG and posts MSG_PREPARING_PRINT so executePrint runs on the main
 * thread. Printers come from SDK discovery into the shared ParmUtil.mPrinterList or from a typed
 * address via unicast, and choosing one configures the shared mJob. MyHandler carries every
 * background result to the main thread and drops all of them while isInpage is false.
 */
package com.ixderex.phonecut;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.graphics.Bitmap.CompressFormat;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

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
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.canon.android.print.ij.sdk.CanonDiscoveryCallback;
import jp.co.canon.android.print.ij.sdk.CanonPrintCallback;
import jp.co.canon.android.print.ij.sdk.CanonPrintDevice;
import jp.co.canon.android.print.ij.sdk.CanonPrintDeviceBase;
import jp.co.canon.android.print.ij.sdk.CanonPrintJob;
import jp.co.canon.android.print.ij.sdk.CanonPrinterStatus;
import jp.co.canon.android.print.ij.sdk.CanonStatusCallback;

import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义图片并通过佳能打印机打印的页面
 */
public class CustomPicCanonActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener, ViewTreeObserver.OnPreDrawListener, View.OnTouchListener {
    /**
     * mIv5 is the draggable picture layer, mIv4 the template layer drawn over it, and mIv2 a 32 dp
     * strip beside them; initView fixes all three at 290 dp tall.
     */
    private ImageView mIv5, mIv4, mIv2;
    private LinearLayout LinearLayout_back, LinearLayout_add;
    private Button bt_send_file, bt_photo, bt_preview, bt_rotate_pic, bt_refresh, bt_select_print;
    private BottomMenu menuWindow;
    private ViewGroup.LayoutParams lp;
    private RelativeLayout relativeLayout1;
    private String photoPath;
    /**
     * REQUEST_TAKE_PHOTO_CODE is also the request code for the camera permission asked in
     * onCreate.
     */
    private final int REQUEST_CODE_SCAN = 0x0000;
    private final int REQUEST_CODE_PHOTO_PICTURE = 110;
    private final int REQUEST_TAKE_PHOTO_CODE = 111;
    private CommonTool getComm;
    private MyHandler mHandler;
    private boolean isPreview = false;
    /**
     * Pixel size of mIv4, filled once by the global layout listener in initState; it stays 0 until
     * then, and loadPicToview, rotatePic and initBackFilmToView scale previews to it.
     */
    private int height = 0;
    private int width = 0;
    /**
     * Total rotation in degrees applied to the current picture, cycling 0, 90, 180, 270;
     * loadPicToview resets it to 0 for each new picture.
     */
    private int rotateNum = 0;
    private WifiAdmin mWifiAdmin;
    private String picStr;
    private ParmUtil getParam = new ParmUtil();
    /**
     * rotateBitmap is the current picture at full resolution after any rotations, scaleBitmap the
     * same picture scaled to print size, and tempBitmap the last bitmap built for the page or the
     * blank overlay.
     */
    private Bitmap rotateBitmap, scaleBitmap, tempBitmap;
    private PictureServerDataUtil getPic = new PictureServerDataUtil();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    /**
     * savePicSendFile sets isCancle to true and autoGetIp sets it to false; while it is true, a
     * scan success or timeout leaves the loading dialog open. isCheckOver stops autoGetIp from
     * starting more probes once one address answers.
     */
    private boolean isCancle = false, isCheckOver = false;
    private long timeout = 60 * 1000;
    private Timer timer;
    private String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Size of the recoloured template bitmap and its preview scale factors, set by
     * initBackFilmToView and read by showAdaptiveImgIV4 to fit and centre it.
     */
    private float bitmapWidth, bitmapHeight, displayWidth, displayHeight, yScalePreviewNum, xScalePreviewNum;
    private Matrix avatarMatrix;
    /**
     * isFstAdd makes the first touch seed the print matrix from mIv5's own matrix; every later
     * touch continues from endMatrix2 so earlier moves are kept.
     */
    private boolean isFstAdd = true, isHdPrint = true;
    private TextView tv_target_ip;
    private Button bt_photo_gallery, bt_upload, bt_cancel;
    /**
     * Print pixels per view pixel, 1181 divided by mIv4's width and 2126 divided by its height,
     * used to turn finger movement into page movement.
     */
    private float scaleNumX, scaleNumY;
    /**
     * Cleared in onStop and set again in onResume; MyHandler ignores every message while it is
     * false.
     */
    private boolean isInpage = true;
    /**
     * Template bitmap shown in mIv4, kept so showPreview can restore it after showing the blank
     * overlay.
     */
    private Bitmap getUrlBitmap;
    private Dialog proDialog;
    private float scaleNum;
    /**
     * Blocks a second send for 5 seconds after bt_send_file starts a print.
     */
    private ClickSleep mClickSleep = new ClickSleep();
    private Thread unicastThread, saveBitmapThread;
    /**
     * At field initialisation mSelectedPrinter is still null, so this first job carries no printer
     * defaults until setSelectedPrinter applies them.
     */
    private CanonPrintJob mJob = createJob();
    private static final String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG_TAG";

    private MyDialog mMyDialog;

    private String localIp;
    private String indexIp;
    private CanonPrintDeviceBase mSelectedPrinter;
    /**
     * Content Uri of the last saved page, set by saveBitmapToFile and handed to the print job with
     * mPaperOrientation and mScaling.
     */
    private Uri mSelectedFile;
    private int mPaperOrientation = 1;
    private int mScaling = 1;
    /**
     * Counts finished MyAsyncTask probes; onPostExecute increments it on the main thread.
     */
    public int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initParm must run before initView, initState, initUpLoadServer and searchPrint, because
        // it creates mHandler, which their listeners and the upload server post to.
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppManager.getAppManager().addActivity(this);
        validateAppStatus();//先校验应用状态

        setContentView(R.layout.activity_custom_canon);
        initParm();
        initView();
        initUpLoadServer();
        initState();
        registerBoradcastReceiver();//添加接收者

        searchPrint();
        // takePhoto checks this permission again before launching the camera, so without it the
        // camera choice starts nothing.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_TAKE_PHOTO_CODE);
        }
    }

    /**
     * Discovery starts only when the shared list exists and is empty, so printers found by an
     * earlier visit are reused; bt_refresh clears the list first to force a new search. Found
     * printers are added to the list inside a Runnable posted to mHandler, so the list is changed
     * on the main thread, and a MSG_FOUND_PRINTER then asks each one for its status. onFinished
     * just closes the loading dialog.
     */
    private void searchPrint() {
        if (ParmUtil.mPrinterList != null && ParmUtil.mPrinterList.size() == 0) {
            String sMsg = getString(R.string.search_print) + "...";
            proDialog = LoadingDialog.getLoadingDialog(this, sMsg, true);
            proDialog.show();

            CanonPrintDevice.startDiscovery(this, new CanonDiscoveryCallback() {
                @Override
                public void onFoundPrinter(final CanonPrintDeviceBase printer) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PrinterItem item = new PrinterItem(printer);
                            ParmUtil.mPrinterList.add(item);

                            Message msg = mHandler.obtainMessage(MSG_FOUND_PRINTER, item);
                            mHandler.sendMessage(msg);
                        }
                    });
                }

                @Override
                public void onFinished(boolean found) {
                    CustomPicCanonActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (proDialog != null && proDialog.isShowing()) {
                                proDialog.dismiss();
                            }
                        }
                    });
                }
            });
        }
    }

    /*****
     * 初始化参数
     */
    private void initParm() {
        // Sets up crash handling and a transparent status bar, then creates the Wi-Fi helper, the
        // toast helper and the weakly referenced handler.
        CrashHandler.getInstance().init(getApplicationContext(), this);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        mWifiAdmin = new WifiAdmin(this);
        getComm = new CommonTool(this);
        mHandler = new MyHandler(this);
    }

    public void onResume() {
        // Re-enables MyHandler after onStop turned it off.
        super.onResume();
        isInpage = true;
    }

    /**
     * Serves uploads on port 8080, the same port showQrCode encodes, and reports to mHandler. If
     * start throws, the server is not alive and showQrCode declines to show a code.
     */
    private void initUpLoadServer() {
        mUploadServer = new UploadServer(this, mHandler, 8080);

        try {
            mUploadServer.start();//启动服务器
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /*****
     * 初始化View
     */
    private void initView() {
        LinearLayout_add = (LinearLayout) findViewById(R.id.LinearLayout_add);
        bt_upload = (Button) findViewById(R.id.bt_upload);
        LinearLayout_back = (LinearLayout) findViewById(R.id.layout_back);
        bt_photo = (Button) findViewById(R.id.bt_photo);
        bt_preview = (Button) findViewById(R.id.bt_preview);
        bt_photo = (Button) findViewById(R.id.bt_photo);
        bt_send_file = (Button) findViewById(R.id.bt_send_file);
        bt_rotate_pic = (Button) findViewById(R.id.bt_rotate_pic);
        bt_photo_gallery = (Button) findViewById(R.id.bt_photo_gallery);
        bt_select_print = (Button) findViewById(R.id.bt_select_print);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);
        bt_refresh = (Button) findViewById(R.id.bt_refresh);

        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        mIv5 = (ImageView) findViewById(R.id.s5);
        mIv4 = (ImageView) findViewById(R.id.s4);
        mIv2 = (ImageView) findViewById(R.id.s2);
        tv_target_ip = (TextView) findViewById(R.id.tv_target_ip);

        // Sizes are fixed in dp: the container is 194 by 290, the two stacked image layers 162 by
        // 290 and the strip 32 by 290. At density 2.75 the 162 dp layers become 446 by 798 pixels.
        lp = relativeLayout1.getLayoutParams();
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

        LinearLayout_add.setOnClickListener(this);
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

    /*****
     * 初始化一些状态相关的信息
     */
    @SuppressWarnings("deprecation")
    private void initState() {
        // The label shows the stored printer address, or an empty address, next to the fixed page
        // size text.
        if (getParam.getPrintIp() != null && getParam.getPrintIp().length() > 0) {
            tv_target_ip.setText("IP:" + getParam.getPrintIp() + "   180mm*120mm");
        } else {
            tv_target_ip.setText("IP:" + "   180mm*120mm");
        }
        //设置可拖动
        mIv5.setDrawingCacheEnabled(true);
        mIv5.setScaleType(ImageView.ScaleType.MATRIX);
        mIv5.setOnTouchListener(this);
        mIv5.setBackgroundColor(Color.WHITE);
        mIv4.setScaleType(ImageView.ScaleType.MATRIX);
        mIv4.setDrawingCacheEnabled(true);
        // The listener waits for the first layout so mIv4 has a real size. With a 446 by 798 pixel
        // view, scaleNumX is 1181 / 446 = 2.648 and scaleNumY is 2126 / 798 = 2.664. It then
        // removes itself so it runs once, and message 15 loads the selected picture and the
        // template, both of which need width and height.
        mIv4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                width = mIv4.getWidth();
                height = mIv4.getHeight();

                try {
                    scaleNumX = Float.parseFloat(String.valueOf(1181.0f / width));
                    scaleNumY = Float.parseFloat(String.valueOf(2126.0f / height));
                } catch (NumberFormatException e) {
                    scaleNumX = Float.parseFloat(String.valueOf(1181.0f / width));
                    scaleNumX = Float.parseFloat(String.valueOf(2126.0f / height));
                } catch (Exception e) {
                    scaleNumX = Float.parseFloat(String.valueOf(1181.0f / width));
                    scaleNumX = Float.parseFloat(String.valueOf(2126.0f / height));
                }

                mIv4.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Message msg = new Message();
                msg.what = 15;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 162 dp at density 2.75 is 445.5,
     * which becomes 446.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LinearLayout_add:
                showInputIpDialog();
                break;
            case R.id.layout_back:
                finish();
                break;
            case R.id.bt_photo_gallery:
                Intent proGalleryIntent = new Intent(CustomPicCanonActivity.this, PhotoGalleryActivity.class);
                proGalleryIntent.putExtra("IS_BACK_MAIN_POSITION", 3);
                startActivity(proGalleryIntent);
                finish();
                break;
            case R.id.bt_photo:
                startGoPhoto();
                break;
            case R.id.bt_refresh:
                ParmUtil.mPrinterList.clear();
                searchPrint();
                break;
            case R.id.bt_upload:
                showQrCode();
                break;
            case R.id.bt_preview:
                showPreview();
                break;
            case R.id.bt_cancel:
                mJob.cancel();
                v.setEnabled(false);
                break;
            case R.id.bt_select_print:
                openPrinterDialog();
                break;
            case R.id.bt_send_file:
                if (mSelectedPrinter == null) {
                    getComm.showText(getString(R.string.show_result_tip7));
                    return;
                }

                // runWithTime starts the 5 second guard after the save thread has been started, so
                // further taps in that window only show a tip.
                if (!mClickSleep.isRuning()) {
                    savePicSendFile();
                    mClickSleep.runWithTime(5000L);
                } else {
                    getComm.showText(getString(R.string.show_state80));
                }
                break;
            case R.id.bt_rotate_pic:
                if (rotateBitmap != null) {
                    // The counter steps 90, 180, 270, then back to 0; rotatePic always turns the
                    // picture a further 90 degrees, and the counter only decides which side is
                    // fitted to the page.
                    if (rotateNum != 270) {
                        rotateNum += 90;
                    } else {
                        rotateNum = 0;
                    }
                    rotatePic(rotateNum);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Printer defaults are applied only when a printer is known; otherwise the job is returned
     * blank.
     */
    private CanonPrintJob createJob() {
        CanonPrintJob job = new CanonPrintJob();
        if (mSelectedPrinter != null) {
            job.setDefaultPrintConfiguration(getBaseContext(), mSelectedPrinter);
        }
        return job;
    }

    /**
     * A printer reconfigures the existing job in place; null replaces it with a fresh job that has
     * no defaults.
     */
    private void setSelectedPrinter(CanonPrintDeviceBase basePrinter) {
        mSelectedPrinter = basePrinter;

        if (mSelectedPrinter != null) {
            mJob.setDefaultPrintConfiguration(getBaseContext(), mSelectedPrinter);
        } else {
            mJob = createJob();
        }
    }

    /**
     * Names are listed in ParmUtil.mPrinterList order, so the tapped index picks the same
     * PrinterItem from the list. Each name comes from PrinterItem.toString, which adds readiness
     * only once its status has arrived.
     */
    private void openPrinterDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getString(R.string.select_print));

        List<String> printerNames = new ArrayList<>();
        for (PrinterItem item : ParmUtil.mPrinterList) {
            printerNames.add(item.toString());
        }

        String[] names = printerNames.toArray(new String[printerNames.size()]);
        dlgBuilder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrinterItem item = ParmUtil.mPrinterList.get(which);

                setSelectedPrinter(item.device);
            }
        });
        dlgBuilder.show();
    }

    /**
     * Confirming stores the trimmed address in ParmUtil and under the "printIp" preference,
     * updates the label and calls unicast to create a printer at that address. Empty input only
     * shows a tip and keeps the previous address.
     */
    private void showInputIpDialog() {
        final CustomEditTextIpDialog customDialog = new CustomEditTextIpDialog(CustomPicCanonActivity.this);
        final EditText editText = customDialog.getEditText();
        customDialog.setOnSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                getComm.hideInput();
                String inputText = editText.getText().toString().trim();
                if (inputText != null && inputText.length() > 0) {
                    getParam.setPrintIp(inputText);
                    tv_target_ip.setText("IP:" + inputText + "   180mm*120mm");
                    getParam.setSharedPreferences(getApplicationContext(), "printIp", getParam.getPrintIp());
                    unicast();
                } else {
                    getComm.showText(getString(R.string.tip_input_empty));
                }
            }
        });

        customDialog.setOnCanlceListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                getComm.hideInput();
            }
        });
        customDialog.setTitle("IP:");
        customDialog.show();
    }

    /*****
     * 生成二维码
     */
    private void showQrCode() {
        // The address is the phone's own Wi-Fi IP with port 8080, where initUpLoadServer started
        // the upload server, so another device that scans the code can send a picture here.
        WifiInfo wifiInfo = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
        String ipStr = "http://" + mWifiAdmin.ipIntToString(wifiInfo.getIpAddress()) + ":8080";

        if ("".equals(ipStr)) {
            Toast.makeText(CustomPicCanonActivity.this, "没有输入任何内容，无法生成二维码", Toast.LENGTH_SHORT).show();
        } else if (!mUploadServer.isAlive()) {
            // The upload server did not start (see initUpLoadServer): no address to show.
            getComm.showText(getString(R.string.tip_failed_operation));
        } else {
            // The code is drawn 240 pixels square into the dialog's image view; message 14 closes
            // this dialog once an upload arrives.
            int widthAndHeight = 240;
            QRCodeEncoder encoder = new QRCodeEncoder(CustomPicCanonActivity.this, widthAndHeight, ipStr);
            try {
                Bitmap mBitmap = encoder.encodeAsBitmap();
                View view = getLayoutInflater().inflate(R.layout.show_code_dialog, null);
                ImageView mQrCodeIv = (ImageView) view.findViewById(R.id.iv_qrcode);

                mMyDialog = new MyDialog(CustomPicCanonActivity.this, 0, 0, view, R.style.MyDialogOne);
                mMyDialog.setCancelable(true);
                mMyDialog.show();

                mQrCodeIv.setImageBitmap(mBitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    /*****
     * 旋转图片
     * rotateNum-旋转角度
     */
    private void rotatePic(final int rotateNum) {

        Bitmap turnedBitmap = adjustPhotoRotation(rotateBitmap, 90);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        turnedBitmap.compress(CompressFormat.JPEG, 100, baos);
        byte[] picData = baos.toByteArray();

        Glide.with(getApplicationContext())
                .asBitmap()
                .load(picData)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
                        rotateBitmap = bmp;
                        Bitmap previewBitmap;
                        if (rotateNum == 90 || rotateNum == 270) {
                            scaleBitmap = scaleBitmap(rotateBitmap, 1181.0f / rotateBitmap.getWidth());
                            previewBitmap = scaleBitmap(rotateBitmap, (float) width / rotateBitmap.getWidth());
                        } else {
                            scaleBitmap = scaleBitmap(rotateBitmap, 2126.0f / rotateBitmap.getHeight());
                            previewBitmap = scaleBitmap(rotateBitmap, (float) height / rotateBitmap.getHeight());
                        }
                        mIv5.setImageBitmap(previewBitmap);
                    }
                });
    }

    /**
     * Scales both axes by the same ratio with filtering; a null bitmap gives null.
     */
    private static Bitmap scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    /**
     * Rotates about the centre, then shifts so the rotated top-left corner lands at (height, 0) of
     * a canvas whose sides are swapped. For a 3000 by 4000 bitmap the centre rotation puts that
     * corner at (3500, 500); the shift of (500, -500) moves it to (4000, 0) on a 4000 by 3000
     * canvas. This class calls it only with 90.
     */
    private Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        float targetX, targetY;
        if (orientationDegree == 90) {
            targetX = bm.getHeight();
            targetY = 0;
        } else {
            targetX = bm.getHeight();
            targetY = bm.getWidth();
        }

        final float[] values = new float[9];
        matrix.getValues(values);

        float x1 = values[Matrix.MTRANS_X];
        float y1 = values[Matrix.MTRANS_Y];

        matrix.postTranslate(targetX - x1, targetY - y1);

        Bitmap canvasBitmap = Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bm, matrix, paint);

        return canvasBitmap;
    }

    /*****
     * 预览
     */
    private void showPreview() {
        if (!isPreview) {
            mIv4.setBackgroundColor(Color.TRANSPARENT);
            mIv4.invalidate();
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.empty1);
            mIv4.setImageBitmap(bmp);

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

    /*****
     * 获取Ip地址
     *
     * @return
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress mInetAddress = enumIpAddr.nextElement();
                    if (!mInetAddress.isLoopbackAddress() && !mInetAddress.isLinkLocalAddress()) {
                        return mInetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress---error-", ex.toString());
        }
        return null;
    }

    /**
     * Resolved once when the class loads, so every camera file goes to the public Pictures
     * directory.
     */
    public final static String SAVED_IMAGE_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getAbsolutePath();

    /*****
     * 拍照
     */
    private void startGoPhoto() {
        // The bottom menu calls clickListener: btn1 takes a photo and btn2 picks one from the
        // gallery.
        menuWindow = new BottomMenu(CustomPicCanonActivity.this, clickListener);
        menuWindow.show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn1:
                    // The file is named by the current time in milliseconds and created empty in
                    // advance; onActivityResult deletes it if the camera is cancelled.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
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
                        Toast.makeText(CustomPicCanonActivity.this, "No SD Card!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btn2:
                    // Opens the system picker for images, and the chosen Uri comes back under
                    // REQUEST_CODE_PHOTO_PICTURE.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUEST_CODE_PHOTO_PICTURE);
                    break;
                default:
                    break;
            }

        }

    };

    /*****
     * 保存图片发送
     */
    private void savePicSendFile() {
        // Setting isCancle keeps the loading dialog open if a late scan result or timeout arrives
        // during saving.
        isCancle = true;

        // The template is hidden as in preview mode so the screen matches the printed page while
        // it is built.
        mIv4.setBackgroundColor(Color.TRANSPARENT);
        mIv4.invalidate();
        tempBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.empty1);
        mIv4.setImageBitmap(tempBitmap);
        mIv5.setBackgroundColor(Color.WHITE);

        mIv4.invalidate();
        mIv5.invalidate();

        //显示进度条
        String sMsg = getString(R.string.tip_resource_loading) + "...";
        proDialog = LoadingDialog.getLoadingDialog(this, sMsg, true);
        proDialog.show();
        // Composing and compressing a full-size page is slow, so it runs on its own thread; that
        // thread ends by posting MSG_PREPARING_PRINT, which starts printing on the main thread.
        saveBitmapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveBitmapToFile();
            }
        });
        saveBitmapThread.start();

    }

    /*****
     * 按矩阵变换图片
     *
     * @param bitmap-源图片
     * @param mat     -变换矩阵
     * @return
     */
    private static Bitmap bitmapToMatrix(Bitmap bitmap, Matrix mat) {
        if (bitmap == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap pageBitmap = Bitmap.createBitmap(1181, 2126, Config.ARGB_8888);
        Canvas mCanvas = new Canvas(pageBitmap);
        mCanvas.drawColor(Color.WHITE);
        mCanvas.drawBitmap(bitmap, mat, paint);
        return pageBitmap;
    }

    /**
     * Setting inTargetDensity to the resource's own density stops BitmapFactory from rescaling for
     * the screen, so the bitmap keeps its stored pixel size on every device.
     */
    private Bitmap decodeResource(Resources resources, int id) {
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);
    }

    /**
     * Moves the content up by 8 percent of the height on a same-sized transparent canvas; for a
     * 2126 pixel tall bitmap that is 170.08 pixels, and the bottom strip is left empty.
     */
    private Bitmap translateBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap shiftedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas mCanvas = new Canvas(shiftedBitmap);
        float mTranY = (float) (0 - (bitmap.getHeight() * 0.08));
        Matrix mat = new Matrix();
        mat.postTranslate(0, mTranY);
        mCanvas.drawBitmap(bitmap, mat, paint);
        return shiftedBitmap;
    }

    /*****
     * 生成fianlbitmap并保存发送
     */
    private void saveBitmapToFile() {
        // endMatrix2 holds the user's drag and pinch in print pixels, so applying it here places
        // the picture on the page where it was placed on screen.
        if (endMatrix2 != null) {
            tempBitmap = bitmapToMatrix(scaleBitmap, endMatrix2);
        } else {
            tempBitmap = scaleBitmap;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The page is 1417 by 2126: the left_box180 frame is scaled by height to 236 by 2126 and
        // drawn at (-36, -112), and the picture goes at x 200 and y -112.
        Bitmap pageBitmap = Bitmap.createBitmap(1417, 2126, Config.ARGB_8888);
        Canvas mCanvas = new Canvas(pageBitmap);
        mCanvas.drawColor(Color.WHITE);
        Bitmap editLeftBitmap = decodeResource(getResources(), R.mipmap.left_box180);
        editLeftBitmap = zoomImg(editLeftBitmap, 236, 2126, false);
        mCanvas.drawBitmap(editLeftBitmap, -36, -112, paint);
        if (tempBitmap != null) {
            // scaleImage stretches the picture 4 percent taller, so 2126 rows become about 2211,
            // and it recycles tempBitmap.
            mCanvas.drawBitmap(scaleImage(tempBitmap), 200, -112, paint);
        }

        // The page always goes to the same cache file, so any earlier page is deleted before the
        // new one is written.
        String picBoxPath = getDiskCacheDir(getApplicationContext()) + "/svae_img.jpg";
        File file = new File(picBoxPath);
        if (file.exists()) {
            file.delete();
        }
        // The page is turned 180 degrees before saving. rotateBitmap recycles its input, so pageBitmap
        // is already recycled after this call unless the same object came back.
        saveFileDpi(rotateBitmap(pageBitmap, 180), file, 300);

        pageBitmap.recycle();
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        if (saveBitmapThread != null) {
            saveBitmapThread.interrupt();
            saveBitmapThread = null;
        }

        // Printing reads the file through this Uri; the handler message moves the print call back
        // to the main thread.
        mSelectedFile = toUri(getApplicationContext(), picBoxPath);
        mHandler.sendEmptyMessage(MSG_PREPARING_PRINT);
    }

    /**
     * Stretches only the height by 4 percent and recycles the input, so callers must not use the
     * input afterwards.
     */
    public static Bitmap scaleImage(Bitmap bm) {
        if (bm == null) {
            return null;
        }
        int w = bm.getWidth();
        int h = bm.getHeight();
        Matrix mat = new Matrix();
        mat.postScale(1.0f, 1.04f);
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, w, h, mat, true);
        if (bm != null & !bm.isRecycled()) {
            bm.recycle();
        }
        return newbm;
    }

    /**
     * From Android N on, a file Uri cannot be passed to other components, so a FileProvider
     * content Uri with the package name plus ".fileprovider" authority is used; older versions get
     * a plain file Uri.
     */
    public static Uri toUri(Context context, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = context.getApplicationInfo().packageName;
            return FileProvider.getUriForFile(context, packageName + ".fileprovider", new File(path));
        } else {
            return Uri.fromFile(new File(path));
        }
    }

    /**
     * Needs a selected printer, a saved file and a configuration the printer accepts, each failure
     * showing its own tip. It then sets media type, paper size, colour mode and borderless to
     * fixed SDK values, attaches the file and starts the job. Send stays disabled and cancel
     * enabled until the callback reports the job finished.
     */
    private void executePrint() {
        if (mSelectedPrinter == null) {
            getComm.showText(getString(R.string.show_result_tip7));
            return;
        }

        if (mSelectedFile == null || mSelectedFile == Uri.EMPTY) {
            if (getParam.getEnglishState()) {
                getComm.showText("File is not selected.");
            } else {
                getComm.showText("未选中打印文件");
            }
            return;
        }

        if (!mSelectedPrinter.isPrintableConfiguration(mJob)) {
            if (getParam.getEnglishState()) {
                getComm.showText("Invalid print configuration,please check the network");
            } else {
                getComm.showText("无效的打印配置，请检查网络");
            }
            return;
        }

        mJob.setPrintConfiguration(CanonPrintJob.Configuration.MediaType, 2);
        mJob.setPrintConfiguration(CanonPrintJob.Configuration.PaperSize, 9);
        mJob.setPrintConfiguration(CanonPrintJob.Configuration.ColorMode, 1);
        mJob.setPrintConfiguration(CanonPrintJob.Configuration.Borderless, 1);
        mJob.setPrintFile(mSelectedFile, mPaperOrientation, mScaling, this);

        findViewById(R.id.bt_send_file).setEnabled(false);
        bt_cancel.setEnabled(true);

        String sMsg = getString(R.string.show_state32) + "...";
        proDialog = LoadingDialog.getLoadingDialog(this, sMsg, true);
        proDialog.show();

        mSelectedPrinter.print(mJob, new CanonPrintCallback() {
            @Override
            public void onChangedJobStatus(CanonPrintJob job) {
                if (job.isFinished()) {
                    if (proDialog != null && proDialog.isShowing()) {
                        proDialog.dismiss();
                    }

                    findViewById(R.id.bt_send_file).setEnabled(true);

                    // A finished job cannot be reused, so a new one with the current printer's
                    // defaults replaces it.
                    mJob = createJob();
                }
            }

            @Override
            public void onChangedPrinterStatus(CanonPrintJob job, CanonPrinterStatus status) {
            }
        });
    }

    /**
     * getByName parses a literal address without the network but may do a DNS lookup for a host
     * name; any unknown host gives null.
     */
    private InetAddress getUnicastAddress(String addressString) {
        InetAddress address = null;

        try {
            address = InetAddress.getByName(addressString);
        } catch (UnknownHostException e) {
            address = null;
        }

        return address;
    }

    /**
     * The dialog is a fragment tagged PROGRESS_DIALOG_TAG so closeProgress can find it later.
     */
    private void showProgress() {
        new ProgressDialogFragment().show(getFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    private void closeProgress() {
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state.
        Fragment f = getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (f instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) f).dismissAllowingStateLoss();
        }
    }

    /*****
     * 扫描获取局域网所有IP
     * <p/>
     * 局域网多线程IP扫描
     */
    private void autoGetIp() {
        // Probes the first addresses of the phone's /24 network in parallel. The count is 2 ×
        // cores + 1 + 128, so with 8 cores addresses .0 to .144 are tried; the loop stops at .254
        // or once isCheckOver is set. localIp keeps the first three octets with the trailing dot,
        // and a 60 second countdown reports failure if no printer answers.
        int corePoolSize = Runtime.getRuntime().availableProcessors();
        int poolSize = corePoolSize * 2 + 1;
        int cycleNumber = 128;

        isCancle = false;
        isCheckOver = false;

        WifiManager wifiManager = ((WifiManager) getSystemService(WIFI_SERVICE));
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ipStr = mWifiAdmin.ipIntToString(wifiInfo.getIpAddress());
        if (ipStr != null && ipStr.indexOf(".") != -1) {
            addCountDown();
            //获取IP前3段
            localIp = ipStr.substring(0, ipStr.lastIndexOf(".") + 1);
            String sMsg = getString(R.string.tip_match_devices);
            proDialog = LoadingDialog.getLoadingDialog(this, sMsg, true);
            proDialog.show();

            for (int i = 0; i < poolSize + cycleNumber; i++) {
                if (i != 254 && !isCheckOver) {
                    indexIp = localIp;
                    indexIp += String.valueOf(i);
                    new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{indexIp});
                } else {
                    break;
                }
            }
        }
    }

    /*****
     * 60秒倒计时
     */
    private void addCountDown() {
        // The task cancels its own timer on the first run, so it fires once after timeout and
        // sends message 16, which reports that no device matched; handlerCheckConnect cancels it
        // on success.
        timer = new Timer();
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                timer.purge();
                Message msg = mHandler.obtainMessage();
                msg.what = 16;
                mHandler.sendMessage(msg);
            }
        };
        timer.schedule(task, timeout, 1);
    }

    /**
     * The address lookup (a host name needs the network, which the main thread may not use) and
     * createPrinter run on a worker thread. The result is applied on the UI thread, and a null
     * result clears the selection and creates a fresh job.
     */
    private synchronized void unicast() {
        showProgress();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final InetAddress unicastAddress = getUnicastAddress(getParam.getPrintIp());
                if (unicastAddress != null) {
                    // The device is kept in the shared ParmUtil.canonDevice, which the UI step
                    // reads; it is null when the SDK finds no printer at that address.
                    ParmUtil.canonDevice = CanonPrintDevice.createPrinter(getApplicationContext(), unicastAddress);
                }
                CustomPicCanonActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (unicastAddress == null) {
                            closeProgress();
                            getComm.showText(getString(R.string.tip_ip_empty));
                            return;
                        }
                        setSelectedPrinter(ParmUtil.canonDevice);
                        closeProgress();
                        if (ParmUtil.canonDevice == null) {
                            getComm.showText(getString(R.string.tip_match_devices_failed));
                        } else {
                            getComm.showText(getString(R.string.tip_match_devices_success));
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * 修改图片大小
     */
    private Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight, boolean isOnWidth) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        if (isOnWidth)
            matrix.postScale(scaleWidth, scaleWidth, 0, 0);
        else
            matrix.postScale(scaleHeight, scaleHeight, 0, 0);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
        Canvas mCanvas = new Canvas(newbm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        mCanvas.drawBitmap(bm, matrix, paint);

        return newbm;
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG in memory and writes the bytes to the file.
     * Failures are logged, not thrown.
     */
    public void saveFileDpi(Bitmap bmp, File file, int dpi) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();
            bos.close();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            Log.e("aaa", "saved");
        } catch (Exception e) {
            Log.e("aaa", "Wrong in Class 'BitmapToPng'");
            Log.e("aaa", e.getMessage());
        }
    }

    /**
     * Makes the array 21 bytes longer, keeps the first 33 bytes, shifts the rest by 21 and writes
     * the fixed 21-byte table from offset 33. It then stores dpi converted to dots per metre as a
     * big-endian 32-bit value at offsets 41 and 45: 300 dpi gives 300 / 0.0254 = 11811. Input
     * shorter than 33 bytes throws.
     */
    private static byte[] setDpi(byte[] bs, int dpi) {
        byte[] fileContent = new byte[bs.length + 21];
        System.arraycopy(bs, 0, fileContent, 0, 33);
        System.arraycopy(bs, 33, fileContent, 33 + 21, bs.length - 33);
        int[] realdpi = new int[] {0x0, 0x0, 0x0, 0x9, 0x70, 0x48, 0x59, 0x73, 0x0, 0x0,
                0x17, 0x12, 0x0, 0x0,
                0x17, 0x12, 0x1, 0x67, 0x9f, 0xd2, 0x52 };
        for (int i = 0; i < realdpi.length; i++) {
            fileContent[i + 4 + 29] = (byte) (realdpi[i] & 0xff);
        }
        int dpi_meters = (int) (dpi / 0.0254);
        fileContent[33 + 8] = (byte) (dpi_meters >> 24);
        fileContent[33 + 9] = (byte) (dpi_meters >> 16);
        fileContent[33 + 10] = (byte) (dpi_meters >> 8);
        fileContent[33 + 11] = (byte) (dpi_meters & 0xff);
        fileContent[33 + 12] = fileContent[33 + 8];
        fileContent[33 + 13] = fileContent[33 + 9];
        fileContent[33 + 14] = fileContent[33 + 10];
        fileContent[33 + 15] = fileContent[33 + 11];
        return fileContent;
    }

    /**
     * createBitmap moves the rotated image back into positive coordinates, so a 180 degree turn
     * keeps the size. The input is recycled unless createBitmap returned the same object.
     */
    private Bitmap rotateBitmap(Bitmap origin, float alpha) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(alpha);
        // 围绕原地进行旋转
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    /**
     * Reads the application label resource; any failure, such as a missing label, is printed and
     * gives null.
     */
    public synchronized static String getAppName(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /*****
     * 取得拍照图片
     */
    private void takePhoto() {
        // A MediaStore row whose DATA points at photoPath is inserted and its Uri passed as the
        // camera's output; onActivityResult then reads the picture from photoPath. Nothing is
        // launched without the camera permission.
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        File file = new File(photoPath);
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(getImageByCamera, REQUEST_TAKE_PHOTO_CODE);
        }
    }

    /**
     * Scales both axes so the width becomes sizeNumber: a 4000 pixel wide bitmap with sizeNumber
     * 1000 is scaled by 0.25.
     */
    public Bitmap setImgSize(Bitmap bitmap, int sizeNumber) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算等比例缩放
        float scaleNum = (float) sizeNumber / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleNum, scaleNum);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * Fully opaque pixels get the RGB of color with full alpha, partly transparent pixels become
     * fully transparent and fully transparent ones are unchanged. With red, 0xFF123456 becomes
     * 0xFFFF0000 and 0x80123456 becomes 0.
     */
    public static Bitmap change_bitmap_for_curr_color(Bitmap map, int color) {
        if (map == null) {
            return map;
        }
        int width = map.getWidth();
        int heigth = map.getHeight();
        int newColor = color & 0x00ffffff;
        int[] imgArr = new int[width * heigth];
        map.getPixels(imgArr, 0, width, 0, 0, width, heigth);
        for (int i = 0; i < heigth; i++) {
            for (int j = 0; j < width; j++) {
                int index = width * i + j;
                if (imgArr[index] != 0) {
                    int agree = imgArr[index] & 0xff000000;
                    if (agree != 0) {
                        imgArr[index] = agree == 0xff000000 ? agree | newColor : 0x00000000;
                    }
                }
            }
        }
        return Bitmap.createBitmap(imgArr, width, heigth, Config.ARGB_8888);
    }

    /**
     * Creates the file and writes a quality-100 JPEG; file errors are printed here rather than
     * thrown.
     */
    public void saveMyBitmap(File f, Bitmap b) throws IOException {
        Log.i("tag", "" + SystemClock.currentThreadTimeMillis());
        try {
            f.createNewFile();
            FileOutputStream fOut = null;
            fOut = new FileOutputStream(f);
            b.compress(CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i("MainActivity", f.getAbsolutePath());
    }

    /**
     * 修改图片大小
     */
    public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }

    /**
     * startMatrix and endMatrix move mIv5 in view pixels; startMatrix2 and endMatrix2 repeat the
     * same gesture in print pixels for saveBitmapToFile.
     */
    private Matrix startMatrix = new Matrix();
    private Matrix endMatrix = new Matrix();
    private PointF startPointF = new PointF();
    private Matrix startMatrix2 = new Matrix();
    private Matrix endMatrix2 = new Matrix();
    private PointF startPointF2 = new PointF();
    private float scaleMultiple;
    public static final int MODE_NONE = 0;
    public static final int MODE_DRAG = 1;
    public static final int MODE_SCALE = 2;
    private int MODE;
    private float distance;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Stops parent views from taking over the gesture once it starts inside the picture.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // The low byte of getAction equals getActionMasked, so the AND yields the masked
            // action and a second finger at any pointer index matches ACTION_POINTER_DOWN.
            int action = event.getAction() & event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startMatrix.set(mIv5.getImageMatrix());
                    if (isFstAdd) {
                        startMatrix2.set(startMatrix);
                        isFstAdd = false;
                    } else {
                        startMatrix2.set(endMatrix2);
                    }
                    startPointF.set(event.getX(), event.getY());
                    // The touch point is also kept in print pixels as the pinch pivot for
                    // endMatrix2.
                    startPointF2.set(event.getX() * scaleNumX, event.getY() * scaleNumY);
                    MODE = MODE_DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger starts a pinch from the matrix reached so far, measured
                    // against the current finger distance.
                    startMatrix.set(endMatrix);
                    distance = getDistance(event);
                    startMatrix2.set(endMatrix2);
                    MODE = MODE_SCALE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (MODE == MODE_DRAG) {
                        endMatrix.set(startMatrix);
                        endMatrix.postTranslate(event.getX() - startPointF.x, event.getY() - startPointF.y);
                        endMatrix2.set(startMatrix2);
                        // A view drag is multiplied into print pixels: 10 pixels across with
                        // scaleNumX 2.648 moves the print picture 26.48 pixels.
                        endMatrix2.postTranslate((event.getX() - startPointF.x) * scaleNumX, (event.getY() - startPointF.y) * scaleNumY);
                    } else if (MODE == MODE_SCALE) {
                        // The ratio of current to starting finger distance: fingers moving from
                        // 200 to 300 pixels apart scale by 1.5, pivoting on the first finger's
                        // down point rather than the midpoint.
                        scaleMultiple = getDistance(event) / distance;
                        endMatrix.set(startMatrix);
                        endMatrix.postScale(scaleMultiple, scaleMultiple, startPointF.x, startPointF.y);
                        endMatrix2.set(startMatrix2);
                        endMatrix2.postScale(scaleMultiple, scaleMultiple, startPointF2.x, startPointF2.y);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    MODE = MODE_NONE;
                    break;
                case MotionEvent.ACTION_UP:
                    MODE = MODE_NONE;
                    break;
                default:
                    break;
            }
            // The view matrix is applied after every event; an event that throws skips this and is
            // dropped.
            mIv5.setImageMatrix(endMatrix);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return true;
    }

    @SuppressWarnings("static-access")
    private static float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //处理扫描结果
            case REQUEST_CODE_SCAN:
                if (data != null) {
                    String content = data.getStringExtra("result");
                    if (content != null) {
                        String scannedIp = content.substring(content.indexOf("/") + 2, content.lastIndexOf(":"));
                        getParam.setPrintIp(scannedIp);
                        tv_target_ip.setText("IP:" + scannedIp + "   180mm*120mm");
                        getParam.setPrintIp(scannedIp);
                        getParam.setSharedPreferences(this, "printIp", getParam.getPrintIp());
                        Toast.makeText(this, getString(R.string.bind_succ), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_CODE_PHOTO_PICTURE:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplication(), getString(R.string.show_result_tip6), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The picker result's data Uri goes straight to Glide; load errors are
                        // only printed.
                        loadPicToview(data.getData(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO_CODE:
                try {
                    File files = new File(photoPath);
                    // A cancelled camera leaves the empty file made for it, which is removed.
                    if (resultCode == RESULT_OK && files.exists()) {
                        loadPicToview(files, false);
                    } else {
                        files.delete();
                        Toast.makeText(CustomPicCanonActivity.this, getString(R.string.show_result_tip5), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /*****
     * 加载图片到View
     */
    private void loadPicToview(Object source, boolean isUrl) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
        RequestOptions memoryCacheOptions = new RequestOptions().skipMemoryCache(true);
        if (isUrl) {
            options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        Glide.with(getApplicationContext())
                .asBitmap()
                .load(source)
                .apply(options)
                .apply(memoryCacheOptions)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {

                        Log.e("mBitmapHeight4==", "" + bitmap.getHeight());
                        rotateBitmap = bitmap;
                        rotateNum = 0;
                        Bitmap previewBitmap;
                        scaleBitmap = scaleBitmap(bitmap, 2126.0f / bitmap.getHeight());
                        previewBitmap = scaleBitmap(bitmap, (float) height / bitmap.getHeight());
                        Log.e("showBitmapHeight4==", "" + previewBitmap.getHeight());
                        mIv5.setImageBitmap(previewBitmap);

                    }
                });
    }

    /**
     * Uses external cache when storage is mounted or built in, otherwise internal cache; both the
     * saved page and the uploaded picture are read from here.
     */
    private String getDiskCacheDir(Context context) {
        String cachePath = null;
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
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bluetooth link changes become handler messages 0 and 1; onDestroy unregisters the receiver.
     */
    private void registerBoradcastReceiver() {
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bleFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(stateChangeReceiver, bleFilter);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Loads "upload.jpg" from the cache directory if it exists; posting through a new main-thread
     * Handler defers the load to a later pass of the main loop.
     */
    private void showHtmlPic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        String url = getDiskCacheDir(CustomPicCanonActivity.this) + "/upload.jpg";
                        File file = new File(url);
                        if (file.exists()) {
                            Uri uri = Uri.fromFile(file);
                            loadPicToview(uri, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * The reply must be JSON with a "type" field; "success" shows a success tip and any other
     * value a failure tip. Bad JSON or a missing field shows nothing.
     */
    private void handlerUploadPic(String backData) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        try {
            JSONObject json = new JSONObject(backData);
            String con = json.getString("type");
            if (con.equals("success")) {
                getComm.showText(getString(R.string.tip_successful_operation));
            } else {
                getComm.showText(getString(R.string.tip_failed_operation));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply rules as handlerUploadPic, for the print tool result of message 18.
     */
    private void handlerPrintTool(String backData) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        try {
            JSONObject json = new JSONObject(backData);
            String con = json.getString("type");
            if (con.equals("success")) {
                getComm.showText(getString(R.string.tip_successful_operation));
            } else {
                getComm.showText(getString(R.string.tip_failed_operation));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the address of the probe that found a printer: it stops the countdown, stops
     * further probes, and stores the address in the label and the "printIp" preference.
     */
    private void handlerCheckConnect(String backData) {
        if (proDialog != null && proDialog.isShowing() && !isCancle) {
            proDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        isCheckOver = true;

        getParam.setPrintIp(backData);
        tv_target_ip.setText("IP:" + backData + "   180mm*120mm");
        getParam.setSharedPreferences(this, "printIp", backData);
        getComm.showText(getString(R.string.tip_match_devices_success));
    }

    /**
     * Each task probes one address off the main thread. A hit stores it in rightIp, sets
     * isCheckOver and sends message 22 with the address; a miss sends 22 with a null object, which
     * the handler ignores.
     */
    public class MyAsyncTask extends AsyncTask<String, String, String> {
        String rightIp;

        @Override
        protected String doInBackground(String... addresses) {
            InetAddress unicastAddress = getUnicastAddress(addresses[0]);
            CanonPrintDeviceBase printer = CanonPrintDevice.createPrinter(getApplicationContext(), unicastAddress);
            setSelectedPrinter(printer);

            if (printer == null) {
                Message msg = mHandler.obtainMessage();
                msg.what = 22;
                msg.obj = rightIp;
                mHandler.sendMessage(msg);
                return null;
            } else {
                rightIp = addresses[0];
                isCheckOver = true;
                Message msg = mHandler.obtainMessage();
                msg.what = 22;
                msg.obj = rightIp;
                mHandler.sendMessage(msg);
                return rightIp;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            index++;
        }
    }

    /**
     * Runs on the main thread and keeps the activity only weakly, so queued messages never keep a
     * finished page alive. Codes 0 and 1 track Bluetooth, 6 Wi-Fi loss, 14 an arrived upload, 15
     * the first layout, 16 a scan timeout, 18 and 21 server replies, 22 a scan hit, and the 0x400
     * codes discovery and printing.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CustomPicCanonActivity> mWeakReference;
        private String backData;

        public MyHandler(CustomPicCanonActivity activity) {
            mWeakReference = new WeakReference<CustomPicCanonActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mWeakReference.get() == null) {
                return;
            }
            final CustomPicCanonActivity acz = mWeakReference.get();
            if (acz == null) {
                return;
            }
            // onStop clears isInpage before its own stop-discovery message is handled, so that
            // message is dropped here.
            if (!acz.isInpage) {
                return;
            }
            switch (msg.what) {
                case 0:
                    ParmUtil.isConnectBle = false;
                    acz.getComm.showText(acz.getString(R.string.tip_ble_close));
                    break;
                case 1:
                    ParmUtil.isConnectBle = true;
                    acz.getComm.showText(acz.getString(R.string.tip_ble_connected));
                    break;
                case 6://WIFI断开连接
                    backData = (String) msg.obj;
                    if (backData.equals("BREAK;")) {
                        ParmUtil.isConnectWifi = false;
                        acz.getComm.showText(acz.getString(R.string.tip_wifi_close));
                    }
                    break;
                case 14:
                    if (acz.mMyDialog != null && acz.mMyDialog.isShowing()){
                        acz.mMyDialog.dismiss();
                    }
                    acz.showHtmlPic();
                    break;
                case 15:
                    // A non-empty selected URL from another page is loaded as the picture; the
                    // template loads either way.
                    if (!ParmUtil.selectPicUrl.equals("") && ParmUtil.selectPicUrl.length() > 0) {
                        acz.loadPicToview(ParmUtil.selectPicUrl, true);
                    }
                    acz.initBackFilmToView();
                    break;
                case 16:
                    if (acz.proDialog != null && acz.proDialog.isShowing() && !acz.isCancle) {
                        acz.proDialog.dismiss();
                    }
                    if (acz.timer != null) {
                        acz.timer.cancel();
                        acz.timer.purge();
                    }
                    acz.getComm.showText(acz.getString(R.string.tip_match_devices_failed));
                    break;
                case 17:
                    acz.getComm.showText(acz.getString(R.string.tip_failed_operation));
                    break;
                case 18:
                    backData = (String) msg.obj;
                    if (backData != null) {
                        acz.handlerPrintTool(backData);
                    }
                    break;
                case 22:
                    backData = (String) msg.obj;
                    if (backData != null) {
                        acz.handlerCheckConnect(backData);
                    }
                    break;
                case 21:
                    backData = (String) msg.obj;
                    Log.e("UPLOAD_PIC==", backData);
                    if (backData != null) {
                        acz.handlerUploadPic(backData);
                    }
                    break;
                case MSG_FOUND_PRINTER:
                    PrinterItem item = (PrinterItem) msg.obj;
                    item.updateStatus();
                    break;
                case MSG_PREPARING_PRINT:
                    if (acz.mSelectedFile != null) {
                        acz.executePrint();
                    } else {
                        acz.getComm.showText("Printer is not selected.");
                    }
                    break;
                case MSG_STOP_DISCOVERY:
                    CanonPrintDevice.stopDiscovery();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps a discovered device with its last known status, which arrives asynchronously through
     * updateStatus. toString shows the name alone until then, and afterwards adds the device hash
     * and readiness, so reopening the printer dialog shows newer details.
     */
    public static class PrinterItem {
        private CanonPrintDeviceBase device;
        private CanonPrinterStatus status;

        private PrinterItem(CanonPrintDeviceBase device) {
            this.device = device;
            this.status = null;
        }

        private void updateStatus() {
            device.getStatus(new CanonStatusCallback() {
                @Override
                public void onGotStatus(CanonPrinterStatus canonPrinterStatus) {
                    status = canonPrinterStatus;
                }
            });
        }

        @Override
        public String toString() {
            String text;
            if (status == null) {
                text = device.getPrinterName();
            } else {
                text = device.getPrinterName() + "("
                        + device.getDeviceHash() + ") - Ready:"
                        + device.isReadyDevice();
            }
            return text;
        }
    }

    /**
     * Non-cancellable progress dialog used by unicast while it looks for a printer; a static
     * nested class lets the fragment manager recreate it.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);

            ProgressDialog dlg = new ProgressDialog(getActivity());
            dlg.setMessage(getString(R.string.tip_match_devices));

            return dlg;
        }
    }

    /*****
     * 添加接收者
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
     * Loads the template from ParmUtil.modelUrl and scales it to mIv4's height; if height is still
     * 0, the previous scaleNum is reused. With a model size it caps modelSizeY at 6760, also in
     * the shared field, recolours the template red and scales it by modelSizeY / 6760; 3380 gives
     * 0.5. The pre-draw listener then fits and centres it in mIv4. Without a model size, or if a
     * number fails to parse, the plain scaled template is shown.
     */
    private void initBackFilmToView() {
        GlideApp.with(getApplicationContext())
                .asBitmap()
                .load(ParmUtil.modelUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        if (height != 0) {
                            scaleNum = (height) / (float) resource.getHeight();
                        }
                        Bitmap mBitmap = scaleBitmap(resource, scaleNum);

                        yScalePreviewNum = 0;
                        xScalePreviewNum = 0;

                        if (ParmUtil.modelSizeY.equals("") || ParmUtil.modelSizeY.equals("null") || width == 0 || height == 0 || ParmUtil.modelSizeY == null) {
                            getUrlBitmap = mBitmap;
                            mIv4.setImageBitmap(getUrlBitmap);
                        } else {
                            try {
                                if (Float.parseFloat(ParmUtil.modelSizeY) > 6760.0f) {
                                    ParmUtil.modelSizeY = String.valueOf(6760);
                                }
                                yScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeY) / 6760.0f));
                                xScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeX) / 4000.0f));
                                Bitmap tempBitmap = replaceBitmapColor(mBitmap, Color.RED);
                                getUrlBitmap = scaleBitmap(tempBitmap, yScalePreviewNum);
                                bitmapWidth = getUrlBitmap.getWidth();
                                bitmapHeight = getUrlBitmap.getHeight();
                                mIv4.setImageBitmap(getUrlBitmap);
                                mIv4.getViewTreeObserver().addOnPreDrawListener(CustomPicCanonActivity.this);
                            } catch (NumberFormatException e) {
                                getUrlBitmap = mBitmap;
                                mIv4.setImageBitmap(getUrlBitmap);
                            } catch (Exception e) {
                                yScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeY) / 6760.0f));
                                xScalePreviewNum = Float.parseFloat(String.valueOf(Float.parseFloat(ParmUtil.modelSizeX) / 4000.0f));
                                Bitmap tempBitmap = replaceBitmapColor(mBitmap, Color.RED);
                                getUrlBitmap = scaleBitmap(tempBitmap, yScalePreviewNum);
                                bitmapWidth = getUrlBitmap.getWidth();
                                bitmapHeight = getUrlBitmap.getHeight();
                                mIv4.setImageBitmap(getUrlBitmap);
                                mIv4.getViewTreeObserver().addOnPreDrawListener(CustomPicCanonActivity.this);
                            }
                        }

                    }
                });

    }

    /**
     * Works on a mutable ARGB copy. Each non-zero pixel that is pure black or has all three
     * channels above 100 becomes transparent, and the rest take newColor: RGB 200, 50, 50 turns
     * red, while 150, 150, 150 vanishes.
     */
    private static Bitmap replaceBitmapColor(Bitmap oldBitmap, int newColor) {
        Bitmap mBitmap = oldBitmap.copy(Config.ARGB_8888, true);
        int mBitmapWidth = mBitmap.getWidth();
        int mBitmapHeight = mBitmap.getHeight();
        for (int i = 0; i < mBitmapHeight; i++) {
            for (int j = 0; j < mBitmapWidth; j++) {
                //获得Bitmap 图片中每一个点的color颜色值
                int color = mBitmap.getPixel(j, i);
                //getPixel()方法返回的颜色值为ARGB格式
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                if (color != 0) {
                    if (r == 0 && g == 0 && b == 0) {
                        mBitmap.setPixel(j, i, Color.TRANSPARENT);
                    } else if (r > 100 && g > 100 && b > 100) {
                        mBitmap.setPixel(j, i, Color.TRANSPARENT);
                    } else {
                        mBitmap.setPixel(j, i, newColor);
                    }
                }


            }
        }
        return mBitmap;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // After this the handler drops every message until onResume sets isInpage again.
        super.onStop();

        mHandler.sendEmptyMessage(MSG_STOP_DISCOVERY);
        isInpage = false;
    }

    @Override
    public boolean onPreDraw() {
        if (mIv4 != null) {
            mIv4.getViewTreeObserver().removeOnPreDrawListener(this);
        } else {
            return false;
        }
        showAdaptiveImgIV4();
        return false;
    }

    /**
     * The fit scale is the smaller of the view-to-bitmap ratios times yScalePreviewNum, and the
     * result is centred. A 446 by 798 view with a 300 by 399 bitmap and factor 0.5 gives
     * min(0.743, 1.0) = 0.743, a display of about 222 by 296 and an offset of about 112 by 251.
     */
    protected void showAdaptiveImgIV4() {
        avatarMatrix = new Matrix();
        float sx = mIv4.getWidth();
        float sy = mIv4.getHeight();

        float scale = Math.min(sx / bitmapWidth * yScalePreviewNum, sy / bitmapHeight * yScalePreviewNum);
        displayWidth = (int) (bitmapWidth * scale);
        displayHeight = (int) (bitmapHeight * scale);
        avatarMatrix.postScale(scale, scale);
        avatarMatrix.postTranslate(
                Math.abs(findViewById(R.id.s4).getWidth() - displayWidth) / 2f,
                Math.abs(findViewById(R.id.s4).getHeight() - displayHeight) / 2f);
        mIv4.setImageMatrix(avatarMatrix);
    }

    /**
     * Restart is needed when the status manager instance is null or reports status -1.
     */
    private boolean verifyAppStatus() {
        if (AppStatusManager.getInstance() != null) {
            if (AppStatusManager.getInstance().getAppStatus() == -1) {
                //如果是被异常“杀死”的，需要重启app
                return true;
            }
        } else {
            //如果为null,则表明app被杀死,则走重启流程
            return true;
        }
        return false;
    }

    /**
     * 校验应用状态
     */
    private void validateAppStatus() {
        // Runs first in onCreate, before the layout is set.
        boolean shouldRestart = verifyAppStatus();
        if (shouldRestart) {
            //先保护应用
            protectApp();
        }
    }

    /**
     * 保护app
     */
    private void protectApp() {
        // 保护APP
        AppManager.getAppManager().finishAllActivity();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the job, stops the upload server, clears queued handler work so no callback
        // touches destroyed views, unregisters the Bluetooth receiver and interrupts the worker
        // threads.
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);

        if (mJob != null) {
            mJob.cancel();
        }
        if (mUploadServer != null) {
            mUploadServer.stop();
        }
        // The stop that onStop sends reaches the handler after isInpage is false and is dropped,
        // so a search still running ends here.
        CanonPrintDevice.stopDiscovery();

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

    @Override
    public float getSizeInDp() {
        return 750.0f;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    /**
     * Created and started in initUpLoadServer, checked by showQrCode and stopped in onDestroy.
     */
    private UploadServer mUploadServer;
    private Hashtable<CanonPrintJob.Configuration, ArrayList<Integer>> params;

    /**
     * These codes sit well above the small numeric codes the handler also uses, so the two sets
     * never clash.
     */
    private static final int MSG_FOUND_PRINTER = 0x400;
    private static final int MSG_STOP_DISCOVERY = 0x401;
    private static final int MSG_PREPARING_PRINT = 0x402;

}
