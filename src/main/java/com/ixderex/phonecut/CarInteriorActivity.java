/*
 * Lets the user narrow a five-level chain of dropdowns (brand, year, type, series, subtype) loaded
 * from the server, shows a preview image of the chosen car and hands its data to
 * CarCutingActivity. Each pick stores its id in pid, shows a loading dialog and sends a request
 * through ServerDataRequestUtil with MyHandler as the target. The handler's reply cases cancel the
 * dialog and call the matching handlerGet method, which parses the JSON with Gson, clears stale
 * lists and fills the next spinner. When a type, series or subtype list comes back empty with code
 * 1, or a subtype is picked, car info is requested for pid, and that reply sets the image and
 * newCarIndexData. A Bluetooth ACL receiver posts connect and disconnect notices through the same
 * handler, which sets static flags in ParmUtil and shows a notice.
 */
package com.ixderex.phonecut;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ixderex.data.CarDataInfo;
import com.ixderex.data.CarIndexDataInfo;
import com.ixderex.data.NewCarData;
import com.ixderex.data.NewCarIndexData;
import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.CommonTool;
import com.ixderex.util.CrashHandler;
import com.ixderex.util.GlideApp;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.StatusBarUtil;
import com.ixderex.view.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Implements CustomAdapt so AndroidAutoSize scales this screen, and OnClickListener for the back
 * bar and the OK button.
 */
public class CarInteriorActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener{

    private boolean isInpage = true;			// 是否位于当前页面
    private MyHandler mHandler;					// 更新UI线程
    private CommonTool getComm;					// 公共工具
    private ParmUtil getParam = new ParmUtil();	// 公共参数工具

    /**
     * Each of the five levels below has a spinner, an adapter, a label array and the parsed list.
     * Label i+1 names list entry i, and label 0 is blank; the selection listeners rely on this
     * when they subtract one from the position.
     */
    private LinearLayout layout_back;
    private Spinner sp_brand;
    private ArrayAdapter<String> adapterBrand;	// 器材品牌下拉列表适配器
    private String[] carBrandItems;				// 器材品牌列表数据
    private List<NewCarData> carBrandDataList;	// 器材品牌列表

    private Spinner sp_year;
    private ArrayAdapter<String> adapterYear;	// 器材年代下拉列表适配器
    private String[] carYearItems;				// 器材年代列表数据
    private List<NewCarData> carYearDataList;	// 器材年代列表

    private Spinner sp_type;
    private ArrayAdapter<String> adapterType;	// 器材类型下拉列表适配器
    private String[] carTypeItems;				// 器材类型列表数据
    private List<NewCarData> carTypeDataList;	// 器材类型列表

    private Spinner sp_series;
    private ArrayAdapter<String> adapterSeries;	// 器材系列下拉列表适配器
    private String[] carSeriesItems;			// 器材系列列表数据
    private List<NewCarData> carSeriesDataList;	// 器材系列列表

    private Spinner sp_subtype;
    private ArrayAdapter<String> adapterSubtype;// 器材子类型下拉列表适配器
    private String[] carSubtypeItems;			// 器材子类型列表数据
    private List<NewCarData> carSubtypeDataList;// 器材子类型列表

    /**
     * Each request method replaces this reference with a new dialog. The error and reply cases in
     * MyHandler cancel only the dialog it points to at that moment.
     */
    private Dialog proDialog;					// 加载中弹框提示

    private ImageView iv_car_view;
    /**
     * Set only by handlerGetCarInfo after a code-1 reply, and passed on by the OK button.
     */
    private NewCarIndexData newCarIndexData;
    private Button bt_ok;
    /**
     * Each request passes mHandler. The handler's cases 1032 to 1037 hand the message text to the
     * matching handlerGet method.
     */
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();

    /**
     * Holds the id of the most recent pick at any level. It starts at 3703, which is the id sent
     * for the brand list. The empty-level fallbacks and the subtype pick send it to getCarInfo.
     */
    private int pid = 3703;

    /**
     * Order matters here. The window feature request comes before setContentView, which Android
     * requires for window features. validateAppStatus may call finish(), but onCreate still runs
     * to the end, so the receiver is registered and onDestroy's unregister has a matching
     * registration. initParm creates mHandler before getCarBrand and the receiver use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 添加Activity到堆栈
        AppManager.getAppManager().addActivity(this);
        //验证APP防重启被杀状态
        validateAppStatus();
        setContentView(R.layout.activity_car_interior);

        /* 初始化参数 */
        initParm();

        /* 初始化界面 */
        initView();

        /* 获取器材品牌列表 */
        getCarBrand();

        /* 注册蓝牙连接状态广播接收者对象*/
        registerBoradcastReceiver();
    }

    /** 初始化参数
     *  @param void
     *  @return void
     */
    private void initParm() {
        // 防崩溃
        CrashHandler.getInstance().init(getApplicationContext(), this);
        /* 设置状态栏 */
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        /* 初始化公共工具 */
        getComm = new CommonTool(this);
        /* 实例化更新UI线程 */
        mHandler = new MyHandler(this);
    }

    /**
     * Reopens the handler gate, so connection notices are shown again once the page is visible.
     */
    public void onResume() {
        super.onResume();
        /* 设置位于当前页面 */
        isInpage = true;
    }

    /**
     * While stopped, MyHandler drops connection notices (codes below 1020). Server replies and
     * their errors are still handled, so a level that loads meanwhile is filled and its loader closed.
     */
    protected void onStop() {
        super.onStop();
        /* 设置不在当前页面 */
        isInpage = false;
    }

    /** 初始化UI界面
     *  @param void
     *  @return void
     */
    private void initView() {
        // Only looks up views and wires the two clickable ones. The spinners have no adapter until
        // their first list arrives, and each showSp method looks its spinner up again.
        layout_back = (LinearLayout) findViewById(R.id.layout_back);		// 头部栏
        sp_brand = (Spinner) findViewById(R.id.sp_brand);					// 选择品牌
        sp_year = (Spinner) findViewById(R.id.sp_year);						// 选择年份
        sp_subtype = (Spinner) findViewById(R.id.sp_subtype);				// 选择型号
        sp_series = (Spinner) findViewById(R.id.sp_series);					// 选择系列
        sp_type = (Spinner) findViewById(R.id.sp_type);						// 选择类型


        iv_car_view = (ImageView) findViewById(R.id.iv_car_view);
        bt_ok = (Button) findViewById(R.id.bt_ok);



        // Both clicks go to onClick, which switches on the view id.
        bt_ok.setOnClickListener(this);
        layout_back.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                finish();
                break;
            case R.id.bt_ok:
                try {
                    Bundle bundle = new Bundle();
                    // The value is null until a car-info reply with code 1 and a car has arrived.
                    // In that case the next screen receives a bundle whose "data" entry is null.
                    bundle.putSerializable("data",newCarIndexData);
                    Intent intent = new Intent(this, CarCutingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /** 禁止屏幕自动旋转
     *  @param requestedOrientation
     *  @return void
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Ignores the requested value and always passes portrait, so any call that asks for a
        // different orientation still locks the screen to portrait.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**********************************************************************************************/
    //车辆信息 start
    /** 处理GetCarInfo 结果
     *  @param message Handler消息
     *  @return void
     */
    private void handlerGetCarInfo(String message) {
        // A null or unparsable message, or any code other than 1, leaves the image and
        // newCarIndexData unchanged. Exceptions are caught and printed, so a bad reply never
        // reaches the caller.
        try {
            if (message != null) {
                Gson gson = new Gson();
                CarIndexDataInfo carDataInfo = gson.fromJson(message, CarIndexDataInfo.class);
                if (carDataInfo.getCode() == 1 ) {
                    // Shows the first entry's image with a placeholder and no fade. If the nested
                    // list is empty, get(0) throws and the catch swallows it. The assignment below
                    // is then skipped, so newCarIndexData keeps its earlier value.
                    GlideApp.with(this).load(carDataInfo.getData().getData().get(0).getQn_image()).apply(new RequestOptions().placeholder(R.mipmap.no_preview2).dontAnimate()).into(iv_car_view);
                    newCarIndexData  = carDataInfo.getData();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /** 获取器材品牌列表
     *  @param
     *  @return void
     */
    private void getCarBrand() {
        /* 显示进度框 */
        this.proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading)+"...", true);
        this.proDialog.show();
        // No pick has happened yet, so pid still holds its starting value and 3703 is sent.
        // MyHandler's case 1032 passes the reply to handlerGetCarBrand.
        getNewOrder.getCarBrandList(mHandler,String.valueOf(pid));
    }

    /** 处理GetCarBrand 结果
     *  @param message Handler消息
     *  @return void
     */
    private void handlerGetCarBrand(String message) {
        try {
            if (message != null) {
                Gson gson = new Gson();
                CarDataInfo carDataInfo = gson.fromJson(message, CarDataInfo.class);
                /* 初始化器材品牌下拉框 */
                if(this.carBrandDataList != null && this.carBrandDataList.size() >0) {
                    // A reload drops the previous brands and the preview image. The brand spinner
                    // is rebuilt only if the new reply has entries.
                    carBrandDataList.clear();
                    iv_car_view.setImageBitmap(null);
                }
                if(this.carYearDataList != null && this.carYearDataList.size() > 0) {
                    // The year level is emptied and redrawn with just its blank slot, because its
                    // ids belong to the old brand. Type, series and subtype are not touched here.
                    carYearDataList.clear();
                    showSpYear(carYearDataList);
                }
                if (carDataInfo.getCode() == 1 ) {
                    // The list is replaced rather than filled in place. A null data field leaves
                    // carBrandDataList null, and the spinner is not rebuilt.
                    this.carBrandDataList = carDataInfo.getData();
                    if(carBrandDataList != null && carBrandDataList.size() > 0) {
                        showSpBrand(carBrandDataList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /** 显示器材品牌下拉列表
     *  @param carBrandDataList 器材品牌数据列表
     *  @return void
     */
    private void showSpBrand(List<NewCarData> carBrandDataList) {
        String cn_value;
        String en_value;
        // Worked example: three brands give a four-slot array, with slot 0 blank and brand i in
        // slot i+1. The listener later maps position p back to list index p-1.
        this.carBrandItems = new String[carBrandDataList.size()+1];
        this.carBrandItems[0] = "";
        for(int i = 0; i < carBrandDataList.size(); i++) {
            NewCarData data = carBrandDataList.get(i);
            // In English mode the English name is used when the server sent one, and the default
            // name otherwise. In the other mode the default name is always used.
            if (getParam.getEnglishState()) {
                if (data.getName_en() == null) {
                    cn_value = data.getName();
                    carBrandItems[i+1] = cn_value;
                } else {
                    en_value = data.getName_en();
                    carBrandItems[i+1] = en_value;
                }
            } else {
                cn_value = data.getName();
                carBrandItems[i+1] = cn_value;
            }
        }
        sp_brand = (Spinner) findViewById(R.id.sp_brand);
        // Each call builds a fresh adapter over a new array. Setting it resets the spinner to slot
        // 0, the blank one.
        adapterBrand = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, carBrandItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getView(position, convertView, parent));
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getDropDownView(position, convertView, parent));
            }
            // Used for both the closed view and the dropdown rows: 16 sp text, a row height of 80
            // px, centred. It relies on simple_spinner_item exposing android.R.id.text1.
            private View setCentered(View view) {
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setTextSize(16);
                tv.setHeight(80);
                tv.setGravity(Gravity.CENTER);
                return view;
            }
        };
        sp_brand.setAdapter(adapterBrand);
        // A new listener is attached on every rebuild. It reads carBrandDataList at selection
        // time, so that list and this spinner's labels must stay in step.
        sp_brand.setOnItemSelectedListener(new SpinnerSelectedListenerBrand());
        sp_brand.setVisibility(View.VISIBLE);
    }

    /** 获取器材年份列表
     *  @param
     *  @return void
     */
    private void getCarYear(String brandId) {
        /* 显示进度框 */
        this.proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading)+"...", true);
        this.proDialog.show();
        // The brand's id is sent as text. MyHandler's case 1033 passes the reply to
        // handlerGetCarYear.
        getNewOrder.getCarYearList(mHandler,brandId);
    }

    /** 处理GetCarYear 结果
     *  @param message Handler消息
     *  @return void
     */
    private void handlerGetCarYear(String message) {
        try {
            if (message != null) {
                Gson gson = new Gson();
                CarDataInfo carDataInfo = gson.fromJson(message, CarDataInfo.class);
                /* 初始化器材年份及下级下拉框 */
                if(this.carYearDataList != null && this.carYearDataList.size() >0) {
                    // Clears the previous brand's years and the image, and redraws the year
                    // spinner with only its blank slot. Type, series and subtype are then wiped
                    // the same way, so no lower level keeps ids from the old branch.
                    carYearDataList.clear();
                    iv_car_view.setImageBitmap(null);
                    showSpYear(carYearDataList);
                }
                if(this.carTypeDataList != null && this.carTypeDataList.size() >0) {
                    carTypeDataList.clear();
                    showSpType(carTypeDataList);
                }

                if(this.carSeriesDataList != null && this.carSeriesDataList.size() > 0) {
                    carSeriesDataList.clear();
                    showSpSeries(carSeriesDataList);
                }

                if(this.carSubtypeDataList != null && this.carSubtypeDataList.size() > 0) {
                    carSubtypeDataList.clear();
                    showSpSubtype(carSubtypeDataList);
                }

                // With code 1 and no years, the year spinner stays blank and nothing more is
                // requested, unlike the type, series and subtype levels.
                if (carDataInfo.getCode() == 1 ) {
                    this.carYearDataList = carDataInfo.getData();
                    if(carYearDataList != null && carYearDataList.size() > 0) {
                        showSpYear(carYearDataList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 显示器材年份下拉列表
     *  @param carYearDataList 器材年份数据列表
     *  @return void
     */
    private void showSpYear(List<NewCarData> carYearDataList) {
        String cn_value;
        String en_value;
        // Same label layout as the brands. When called with an emptied list, the array is a single
        // blank slot, which is how the handlers wipe a level on screen.
        this.carYearItems = new String[carYearDataList.size()+1];
        this.carYearItems[0] = "";
        for(int i = 0; i < carYearDataList.size(); i++) {
            NewCarData data = carYearDataList.get(i);
            if (getParam.getEnglishState()) {
                if (data.getName_en() == null) {
                    cn_value = data.getName();
                    carYearItems[i+1] = cn_value;
                } else {
                    en_value = data.getName_en();
                    carYearItems[i+1] = en_value;
                }
            } else {
                cn_value = data.getName();
                carYearItems[i+1] = cn_value;
            }
        }
        sp_year = (Spinner) findViewById(R.id.sp_year);
        adapterYear = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, carYearItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getView(position, convertView, parent));
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getDropDownView(position, convertView, parent));
            }
            private View setCentered(View view) {
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setTextSize(16);
                tv.setHeight(80);
                tv.setGravity(Gravity.CENTER);
                return view;
            }
        };
        sp_year.setAdapter(adapterYear);
        sp_year.setOnItemSelectedListener(new SpinnerSelectedListenerYear());
        sp_year.setVisibility(View.VISIBLE);
    }

    /** 获取器材类型列表
     *  @param
     *  @return void
     */
    private void getCarType(String yearId) {
        /* 显示进度框 */
        this.proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading)+"...", true);
        this.proDialog.show();
        // MyHandler's case 1034 passes the reply to handlerGetCarType.
        getNewOrder.getCarTypeList(mHandler,yearId);
    }

    /** 处理GetCarType 结果
     *  @param message Handler消息
     *  @return void
     */
    private void handlerGetCarType(String message) {
        try {
            if (message != null) {
                Gson gson = new Gson();
                CarDataInfo carDataInfo = gson.fromJson(message, CarDataInfo.class);
                /* 初始化器材类型及下级下拉框 */
                if(this.carTypeDataList != null && this.carTypeDataList.size() >0) {
                    // Wipes the old types, the image, and the series and subtype levels below. The
                    // year spinner above stays as it is.
                    carTypeDataList.clear();
                    iv_car_view.setImageBitmap(null);
                    showSpType(carTypeDataList);
                }
                if(this.carSeriesDataList != null && this.carSeriesDataList.size() >0) {
                    carSeriesDataList.clear();
                    showSpSeries(carSeriesDataList);
                }

                if(this.carSubtypeDataList != null && this.carSubtypeDataList.size() >0) {
                    carSubtypeDataList.clear();
                    showSpSubtype(carSubtypeDataList);
                }

                if (carDataInfo.getCode() == 1 ) {
                    this.carTypeDataList = carDataInfo.getData();
                    if(carTypeDataList != null && carTypeDataList.size() > 0) {
                        showSpType(carTypeDataList);
                    }else {
                        // An empty type list with code 1 makes the chosen year the final level, so
                        // pid, set by the year listener, goes to getCarInfo. For example, picking
                        // a year with id 42 sets pid to 42 and sends getCarType("42"); an empty
                        // reply then leads to getCarInfo("42").
                        getCarInfo(String.valueOf(pid));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 显示器材类型下拉列表
     *  @param carTypeDataList 器材类型数据列表
     *  @return void
     */
    private void showSpType(List<NewCarData> carTypeDataList) {
        String cn_value;
        String en_value;
        // One blank slot plus one label per type; an empty list leaves only the blank slot.
        this.carTypeItems = new String[carTypeDataList.size()+1];
        this.carTypeItems[0] = "";
        for(int i = 0; i < carTypeDataList.size(); i++) {
            NewCarData data = carTypeDataList.get(i);
            if (getParam.getEnglishState()) {
                if (data.getName_en() == null) {
                    cn_value = data.getName();
                    carTypeItems[i+1] = cn_value;
                } else {
                    en_value = data.getName_en();
                    carTypeItems[i+1] = en_value;
                }
            } else {
                cn_value = data.getName();
                carTypeItems[i+1] = cn_value;
            }
        }
        sp_type = (Spinner) findViewById(R.id.sp_type);
        adapterType = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, carTypeItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getView(position, convertView, parent));
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getDropDownView(position, convertView, parent));
            }
            private View setCentered(View view) {
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setTextSize(16);
                tv.setHeight(80);
                tv.setGravity(Gravity.CENTER);
                return view;
            }
        };
        sp_type.setAdapter(adapterType);
        sp_type.setOnItemSelectedListener(new SpinnerSelectedListenerType());
        sp_type.setVisibility(View.VISIBLE);
    }

    /** 获取器材系列列表
     *  @param
     *  @return void
     */
    private void getCarSeries(String typeId) {
        /* 显示进度框 */
        this.proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading)+"...", true);
        this.proDialog.show();
        // MyHandler's case 1035 passes the reply to handlerGetCarSeries.
        getNewOrder.getCarSeriesList(mHandler,typeId);
    }

    /** 处理GetCarSeries 结果
     *  @param message Handler消息
     *  @return void
     */
    private void handlerGetCarSeries(String message) {
        try {
            if (message != null) {
                Gson gson = new Gson();
                CarDataInfo carDataInfo = gson.fromJson(message, CarDataInfo.class);
                /* 初始化器材系列及下级下拉框 */
                if(this.carSeriesDataList != null && this.carSeriesDataList.size() >0) {
                    // Wipes the old series, the image and the subtype level. Brand, year and type
                    // stay as picked.
                    carSeriesDataList.clear();
                    iv_car_view.setImageBitmap(null);
                    showSpSeries(carSeriesDataList);
                }
                if(this.carSubtypeDataList != null && this.carSubtypeDataList.size() >0) {
                    carSubtypeDataList.clear();
                    showSpSubtype(carSubtypeDataList);
                }
                if (carDataInfo.getCode() == 1 ) {
                    this.carSeriesDataList = carDataInfo.getData();
                    if(carSeriesDataList != null && carSeriesDataList.size() > 0) {
                        showSpSeries(carSeriesDataList);
                    }else {
                        // Uses the same fallback as the type level: an empty series list asks for
                        // car info under the type id last stored in pid.
                        getCarInfo(String.valueOf(pid));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 显示器材系列下拉列表
     *  @param carSeriesDataList 器材系列数据列表
     *  @return void
     */
    private void showSpSeries(List<NewCarData> carSeriesDataList) {
        String cn_value;
        String en_value;
        // Same blank-first label layout as the other levels.
        this.carSeriesItems = new String[carSeriesDataList.size()+1];
        this.carSeriesItems[0] = "";
        for(int i = 0; i < carSeriesDataList.size(); i++) {
            NewCarData data = carSeriesDataList.get(i);
            if (getParam.getEnglishState()) {
                if (data.getName_en() == null) {
                    cn_value = data.getName();
                    carSeriesItems[i+1] = cn_value;
                } else {
                    en_value = data.getName_en();
                    carSeriesItems[i+1] = en_value;
                }
            } else {
                cn_value = data.getName();
                carSeriesItems[i+1] = cn_value;
            }
        }
        sp_series = (Spinner) findViewById(R.id.sp_series);
        adapterSeries = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, carSeriesItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getView(position, convertView, parent));
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getDropDownView(position, convertView, parent));
            }
            private View setCentered(View view) {
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setTextSize(16);
                tv.setHeight(80);
                tv.setGravity(Gravity.CENTER);
                return view;
            }
        };
        sp_series.setAdapter(adapterSeries);
        sp_series.setOnItemSelectedListener(new SpinnerSelectedListenerSeries());
        sp_series.setVisibility(View.VISIBLE);
    }
    /** 获取器材子类型列表
     *  @param
     *  @return void
     */
    private void getCarSubtype(String seriesId) {
        /* 显示进度框 */
        this.proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading)+"...", true);
        this.proDialog.show();
        // MyHandler's case 1036 passes the reply to handlerGetCarSubtype.
        getNewOrder.getCarSubtypeList(mHandler,seriesId);
    }

    /** 处理GetCarSubtype 结果
     *  @param message Handler消息
     *  @return void
     */
    private void handlerGetCarSubtype(String message) {
        try {
            if (message != null) {
                Gson gson = new Gson();
                CarDataInfo carDataInfo = gson.fromJson(message, CarDataInfo.class);
                /* 初始化器材子类型下拉框 */
                if(this.carSubtypeDataList != null && this.carSubtypeDataList.size() >0) {
                    carSubtypeDataList.clear();
                    // Wipes only the old subtypes and the image, because this is the last level.
                    iv_car_view.setImageBitmap(null);
                    showSpSubtype(carSubtypeDataList);
                }
                if (carDataInfo.getCode() == 1 ) {
                    this.carSubtypeDataList = carDataInfo.getData();
                    if(carSubtypeDataList != null && carSubtypeDataList.size() > 0) {
                        showSpSubtype(carSubtypeDataList);
                    }else {
                        // An empty subtype list asks for car info under the series id in pid. A
                        // non-empty list waits for a subtype pick, and that listener requests car
                        // info itself.
                        getCarInfo(String.valueOf(pid));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 显示器材子类型下拉列表
     *  @param carSubtypeDataList 器材子类型数据列表
     *  @return void
     */
    private void showSpSubtype(List<NewCarData> carSubtypeDataList) {
        String cn_value;
        String en_value;
        // Same blank-first label layout as the other levels.
        this.carSubtypeItems = new String[carSubtypeDataList.size()+1];
        this.carSubtypeItems[0] = "";
        for(int i = 0; i < carSubtypeDataList.size(); i++) {
            NewCarData data = carSubtypeDataList.get(i);
            if (getParam.getEnglishState()) {
                if (data.getName_en() == null) {
                    cn_value = data.getName();
                    carSubtypeItems[i+1] = cn_value;
                } else {
                    en_value = data.getName_en();
                    carSubtypeItems[i+1] = en_value;
                }
            } else {
                cn_value = data.getName();
                carSubtypeItems[i+1] = cn_value;
            }
        }
        sp_subtype = (Spinner) findViewById(R.id.sp_subtype);
        adapterSubtype = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, carSubtypeItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getView(position, convertView, parent));
            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getDropDownView(position, convertView, parent));
            }
            private View setCentered(View view) {
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                tv.setTextSize(16);
                tv.setHeight(80);
                tv.setGravity(Gravity.CENTER);
                return view;
            }
        };
        sp_subtype.setAdapter(adapterSubtype);
        sp_subtype.setOnItemSelectedListener(new SpinnerSelectedListenerSubtype());
        sp_subtype.setVisibility(View.VISIBLE);
    }
    /** 获取车辆信息
     *  @param
     *  @return void
     */
    private void getCarInfo(String nodeId) {
        /* 显示进度框 */
        this.proDialog = LoadingDialog.getLoadingDialog(this, getString(R.string.tip_resource_loading)+"...", true);
        this.proDialog.show();
        // MyHandler's case 1037 passes the reply to handlerGetCarInfo. newCarIndexData changes
        // only if that reply has code 1 and a first entry.
        getNewOrder.getCarInfo(mHandler,nodeId);
    }




    /**********************************************************************************************/
    /** 按键监听
	 *  @param keyCode 按键码
	 *  @param
	 *  @return 是否禁用回退键
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and returns true, so the default back handling does
        // not run as well. Other keys go to the superclass.
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**********************************************************************************************/
    /** 蓝牙连接状态广播接收者对象 */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* 断开连接 */
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Disconnect and connect become messages 0 and 1 and are handled on MyHandler's
                // thread. Because both codes are below 1020, they are dropped while the activity
                // is stopped.
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
            /* 连接成功 */
            else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    };

    /** 注册蓝牙连接状态广播接收者对象
     *  @return void
     */
    private void registerBoradcastReceiver() {
        // 注册蓝牙连接状态广播接收者对象
        IntentFilter stateChangeFilter = new IntentFilter();
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);	// 断开连接
        stateChangeFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);	// 连接上
        // Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
        // because unregistering a receiver that was never registered throws.
        registerReceiver(stateChangeReceiver, stateChangeFilter);
    }


    /**********************************************************************************************/
    /** 验证APP状态
     *  @param
     *  @return void
     */
    private void validateAppStatus() {
        // A missing AppStatusManager instance, or status -1, sends the user back to the splash
        // screen. Status 1 prepares getParam's language state before any labels are built. Any
        // other status does neither.
        if(AppStatusManager.getInstance() != null) {
            int status = AppStatusManager.getInstance().getAppStatus();
            // APP已被强制杀死
            if (status == -1) {
                protectApp();
            }
            else if (status == 1) {
                // 初始化使用中英文状态
                getParam.initLanguageState(this);
            }
        } else {
            protectApp();
        }
    }

    /** 保护APP
     *  @param
     *  @return void
     */
    private void protectApp() {
        // Closes every activity AppManager tracks and starts SplashActivity. onCreate goes on
        // after this returns, so its remaining steps still run on the finishing activity.
        AppManager.getAppManager().finishAllActivity();
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /** 实现Activity销毁方法
	 *  @param
	 *  @return void
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from AppManager's stack, matching addActivity in onCreate.
        AppManager.getAppManager().finishActivity(this);
        isInpage = false;
        // Drops queued replies and notices, so none of them is handled after destruction.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(stateChangeReceiver);
    }

    /** Item点击事件监听器
     */
    class SpinnerSelectedListenerBrand implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the blank slot and is ignored. This also stops the slot-0 selection
            // that follows each setAdapter from sending a request. Position p maps to list index
            // p-1.
            if(position >0) {
                NewCarData newCarData = carBrandDataList.get(position-1);
                // pid follows the deepest pick, so a later fallback to getCarInfo uses this id
                // until a lower level is picked.
                pid = newCarData.getId();
                getCarYear(String.valueOf(newCarData.getId()));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /** Item点击事件监听器
     */
    class SpinnerSelectedListenerYear implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position >0) {
                NewCarData newCarData = carYearDataList.get(position-1);
                // The year's id becomes pid. If its type list comes back empty, this is the id
                // getCarInfo receives.
                pid = newCarData.getId();
                getCarType(String.valueOf(newCarData.getId()));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /** Item点击事件监听器
     */
    class SpinnerSelectedListenerType implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position >0) {
                NewCarData newCarData = carTypeDataList.get(position-1);
                // The type's id becomes pid, and the series fallback will use it.
                pid = newCarData.getId();
                getCarSeries(String.valueOf(newCarData.getId()));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /** Item点击事件监听器
     */
    class SpinnerSelectedListenerSeries implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position >0) {
                NewCarData newCarData = carSeriesDataList.get(position-1);
                // The series' id becomes pid, and the subtype fallback will use it.
                pid = newCarData.getId();
                getCarSubtype(String.valueOf(newCarData.getId()));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /** Item点击事件监听器
     */
    class SpinnerSelectedListenerSubtype implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(position >0) {
                NewCarData newCarData = carSubtypeDataList.get(position-1);
                // A subtype is the last level, so the pick goes straight to the car info request
                // instead of another list.
                pid = newCarData.getId();
                getCarInfo(String.valueOf(pid));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
    /**********************************************************************************************/
    /** Handler(更新UI线程) */
    private static class MyHandler extends Handler {
        /**
         * Held weakly, so queued messages do not keep a destroyed activity in memory.
         */
        private WeakReference<CarInteriorActivity> mWeakReference;

        //传入创建一个弱引用对象
        public MyHandler(CarInteriorActivity activity) {
            mWeakReference = new WeakReference<CarInteriorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity may already have been collected; in that case the message is dropped.
            if (mWeakReference.get() == null) {
                return;
            }
            //拿到当前activity对象
            CarInteriorActivity activity = mWeakReference.get();
            // Connection notices are acted on only while the activity sits between onResume and
            // onStop; server replies and errors (1020 and up) until it finishes.
            if (activity != null && (activity.isInpage || (msg.what >= 1020 && !activity.isFinishing()))) {
                switch (msg.what) {

                    /* 网络异常 */
                    case 1022:
                        // Each error case closes the dialog proDialog points to, so a failed
                        // request does not leave the loader up, and then shows a notice.
                        if (activity.proDialog != null && activity.proDialog.isShowing())
                            activity.proDialog.cancel();
                        activity.getComm.showText(activity.getString(R.string.error_networt));
                        break;

                    /* 应答超时 */
                    case 1020:
                        if (activity.proDialog != null && activity.proDialog.isShowing())
                            activity.proDialog.cancel();
                        activity.getComm.showText(activity.getString(R.string.response_timeout));
                        break;

                    /* 连接服务器失败 */
                    case 1023:
                        if (activity.proDialog != null && activity.proDialog.isShowing())
                            activity.proDialog.cancel();
                        activity.getComm.showText(activity.getString(R.string.error_connt_server));
                        break;

                    /* 蓝牙已断开连接 */
                    case 0:
                        // isConnectBle is a static flag, so the change is visible outside this
                        // activity too.
                        ParmUtil.isConnectBle = false;
                        activity.getComm.showText(activity.getString(R.string.tip_ble_close));
                        break;

                    /* 蓝牙已连接 */
                    case 1:
                        ParmUtil.isConnectBle = true;
                        activity.getComm.showText(activity.getString(R.string.tip_ble_connected));
                        break;

                    /* WiFi断开通知 */
                    case 6:
                        // The cast assumes msg.obj is a String. Only text equal to "BREAK;" clears
                        // the WiFi flag; any other text is ignored.
                        String result = (String) msg.obj;
                        if (result.equals("BREAK;")) {
                            ParmUtil.isConnectWifi = false;
                            activity.getComm.showText(activity.getString(R.string.tip_wifi_close));
                        }
                        break;

                    /* 获取车辆信息成功 */
                    case 1037:
                        // The reply cases 1032 to 1037 share one shape: cancel the dialog, then
                        // pass a non-null obj string to that level's parser.
                        if (activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        String carinfo = (String)msg.obj;
                        if(carinfo != null) {
                            activity.handlerGetCarInfo(carinfo);
                            Log.e("GET_CAR_INFO==", carinfo);
                        }
                        break;

                    /* 获取品牌成功 */
                    case 1032:
                        if(activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        String resultBrand = (String) msg.obj;
                        if (resultBrand != null) {
                            activity.handlerGetCarBrand(resultBrand);
                        }
                        break;
                    /* 获取年份成功 */
                    case 1033:
                        if(activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        String resultYear = (String) msg.obj;
                        if(resultYear != null) {
                            activity.handlerGetCarYear(resultYear);
                        }
                        break;
                    /* 获取器材类型成功 */
                    case 1034:
                        if(activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        String resultType = (String) msg.obj;
                        if(resultType != null) {
                            activity.handlerGetCarType(resultType);
                        }
                        break;
                    /* 获取器材系列成功 */
                    case 1035:
                        if(activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        String resultSeries = (String) msg.obj;
                        if(resultSeries != null) {
                            activity.handlerGetCarSeries(resultSeries);
                        }
                        break;
                    /* 获取器材子类型成功 */
                    case 1036:
                        if(activity.proDialog != null && activity.proDialog.isShowing()) {
                            activity.proDialog.cancel();
                        }
                        String resultSubtype = (String) msg.obj;
                        if(resultSubtype != null) {
                            activity.handlerGetCarSubtype(resultSubtype);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public float getSizeInDp() {
        // With isBaseOnWidth returning false, AndroidAutoSize scales by screen height, using 750
        // dp as the design height.
        return 750;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
