/*
 * Lets the user pick a film type and a category, loads that category's models from the server, and
 * passes a chosen model to the cutting screen for that type. The film type is one of four radio
 * buttons, kept in ParmUtil and saved as "type_model". A category tap clears the model list and
 * sends a request, and its JSON reply arrives in onReply and refills two parallel lists. A model
 * tap copies the model's fields into ParmUtil's static fields before starting a cutting screen.
 */
package com.ixderex.phonecut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.util.AppManager;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.CommonTool;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.ServerReplyHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: categories and film type, the models of a category from the server, and the
 * Me tab (extra "id" 2 opens it).
 */
public class ClassifyActivity extends AppCompatActivity implements ServerReplyHandler.OnReplyListener {
    // The same names, in the same order, as MeFragment's category list; they go to the server as they are.
    private static final List<String> CATEGORIES = Arrays.asList("手机", "平板", "手表", "定制", "电子烟", "电脑",
            "游戏机", "POS机", "音响", "耳机", "汽车", "相机", "其它");
    /**
     * Index i holds the button for film type i + 1, so type 1 is rb_type1 and type 4 is rb_type4.
     */
    private static final int[] TYPE_IDS = {R.id.rb_type1, R.id.rb_type2, R.id.rb_type3, R.id.rb_type4};
    private ParmUtil getParam = new ParmUtil();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private CommonTool getComm;
    private ServerReplyHandler mHandler;
    private View llFilm, flMe;
    private String catName;
    /**
     * models and modelNames are filled together, so a row's position in the model list is also the
     * index of its JSON object.
     */
    private final List<JSONObject> models = new ArrayList<JSONObject>();
    private final List<String> modelNames = new ArrayList<String>();
    private ArrayAdapter<String> modelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify);
        AppManager.getAppManager().addActivity(this);
        getComm = new CommonTool(this);
        // The handler is made before the status check, so onDestroy, which releases it, still
        // works when the screen quits early.
        mHandler = new ServerReplyHandler(this, 1002);
        // Status -1 closes the activities AppManager holds and restarts from the splash screen.
        // The return skips building the views.
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            AppManager.getAppManager().finishAllActivity();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        llFilm = findViewById(R.id.ll_film);
        flMe = findViewById(R.id.fl_me);
        initFilmTab();
        findViewById(R.id.bt_tab_film).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeTab(false);
            }
        });
        findViewById(R.id.bt_tab_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMeTab(true);
            }
        });
        Bundle extras = getIntent().getExtras();
        // With no extras, or with an "id" other than 2, the film tab is shown.
        showMeTab(extras != null && extras.getInt("id") == 2);
    }

    private void initFilmTab() {
        RadioGroup rgType = findViewById(R.id.rg_type);
        // The saved type must be 1 to 4. Type 2 checks rb_type2 at index 1, and a value outside
        // that range would throw here.
        rgType.check(TYPE_IDS[getParam.getTypeModel() - 1]);
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is looked up in TYPE_IDS, and its position plus one becomes the
                // type. It is stored both in memory and in preferences as text.
                for (int i = 0; i < TYPE_IDS.length; i++) {
                    if (TYPE_IDS[i] == checkedId) {
                        getParam.setTypeModel(i + 1);
                        getParam.setSharedPreferences(ClassifyActivity.this, "type_model", String.valueOf(i + 1));
                    }
                }
            }
        });
        ListView lvCategory = findViewById(R.id.lv_category);
        lvCategory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, CATEGORIES));
        lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCategory(CATEGORIES.get(position));
            }
        });
        ListView lvModel = findViewById(R.id.lv_model);
        modelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, modelNames);
        lvModel.setAdapter(modelAdapter);
        lvModel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openModel(models.get(position));
            }
        });
    }

    private void showMeTab(boolean show) {
        llFilm.setVisibility(show ? View.GONE : View.VISIBLE);
        flMe.setVisibility(show ? View.VISIBLE : View.GONE);
        // The fragment is looked up first, so repeated taps on the Me tab add MeFragment only
        // once.
        if (show && getSupportFragmentManager().findFragmentById(R.id.fl_me) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_me, new MeFragment()).commit();
        }
    }

    private void openCategory(String category) {
        if (category.equals("汽车")) {
            // Cars are picked level by level on their own screen.
            startActivity(new Intent(this, CarInteriorActivity.class));
            return;
        }
        // The category name is kept for openModel, which copies it into ParmUtil.catName.
        catName = category;
        // The old models are removed and the list is redrawn before the request, so rows from the
        // previous category are gone while the reply is awaited.
        models.clear();
        modelNames.clear();
        modelAdapter.notifyDataSetChanged();
        mHandler.showLoading(getString(R.string.tip_resource_loading) + "...", true);
        // The version argument is "1" when getUseVersionState() is true and "2" otherwise. The
        // category is sent exactly as it is shown in the list.
        getNewOrder.getClassData(mHandler, getParam.getUser(), getParam.getToken(), getParam.getUseVersionState() ? "1" : "2", category);
    }

    @Override
    public void onReply(String backData) {
        handleClassData(backData);
    }

    private void handleClassData(String backData) {
        try {
            JSONObject back = new JSONObject(backData);
            // On code 107 the list stays empty as openCategory left it. Any other code is read as
            // data, and a missing "data" array ends in the catch with the server error message.
            if (back.getInt("code") == 107) {
                getComm.showText(getString(R.string.login_info_expired));
                return;
            }
            models.clear();
            modelNames.clear();
            JSONArray data = back.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                models.add(data.getJSONObject(i));
                modelNames.add(data.getJSONObject(i).getString("show_name"));
            }
            modelAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            getComm.showText(getString(R.string.error_connt_server));
        }
    }

    /** Fills the model fields that the cutting screens read and opens the screen of the film type. */
    private void openModel(JSONObject model) {
        ParmUtil.catName = catName;
        ParmUtil.brandName = model.optString("brand");
        // isNull is true for a missing key and for a JSON null. Either way brandEnName becomes a
        // real null rather than an optString text.
        ParmUtil.brandEnName = model.isNull("brand_en") ? null : model.optString("brand_en");
        ParmUtil.modelName = model.optString("model");
        ParmUtil.modelShowName = model.optString("show_name");
        ParmUtil.modelUrl = model.optString("url");
        ParmUtil.modelSizeX = model.optString("size_x");
        ParmUtil.modelSizeY = model.optString("size_y");
        ParmUtil.modelTime = model.optString("time");
        int type = getParam.getTypeModel();
        // Types 1 and 4 share one cutting screen, and types 3 and 2 each have their own. Any other
        // value opens nothing.
        if (type == 1 || type == 4) {
            startActivity(new Intent(this, OtherFilmCuttingActivity.class));
        } else if (type == 3) {
            startActivity(new Intent(this, TearingFoilCuttingActivity.class));
        } else if (type == 2) {
            startActivity(new Intent(this, BackFilmCuttingActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        mHandler.release();
    }
}
