/*
 * Loads a picture server's category listing, shows every category's picture URLs together in one
 * grid, and stores a tapped URL in ParmUtil.selectPicUrl before returning to a print screen.
 * onCreate builds an adapter that reads getPic's URL list on every call, then sends the request.
 * The reply comes back through onReply to handleGallery, which replaces getPic's lists and
 * refreshes the grid. The back arrow, the system back key and a tapped picture all leave through
 * backToPrintScreen, which starts the chosen print screen and then finishes this one.
 */
package com.ixderex.phonecut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestOptions;
import com.ixderex.util.AppManager;
import com.ixderex.util.CommonTool;
import com.ixderex.util.GlideApp;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.PictureServerDataUtil;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.ServerReplyHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture host's gallery. A picture tapped becomes the print screen's picture (ParmUtil.selectPicUrl).
 * Extra "IS_BACK_MAIN_POSITION" names the print screen that opened it (2 UV, 3 Canon, 4 Epson); that
 * screen has finished, so leaving starts it again.
 */
public class PhotoGalleryActivity extends AppCompatActivity implements ServerReplyHandler.OnReplyListener {
    private PictureServerDataUtil getPic = new PictureServerDataUtil();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private CommonTool getComm;
    private ServerReplyHandler mHandler;
    private BaseAdapter pictureAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        AppManager.getAppManager().addActivity(this);
        getComm = new CommonTool(this);
        // This activity is passed as the listener, so the server's answer reaches onReply; the
        // handler is released in onDestroy.
        mHandler = new ServerReplyHandler(this, 1039);
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToPrintScreen();
            }
        });
        // Row height is a third of the screen width, so on a 1080 px wide screen each cell is 360
        // px tall.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        pictureAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count is read from getPic's list on every call, so the grid shows new data
                // only after notifyDataSetChanged.
                return getPic.getSelectIdUrlList().size();
            }

            @Override
            public Object getItem(int position) {
                return getPic.getSelectIdUrlList().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell already has its size and crop set, so only a new cell is
                // configured; Glide then loads the URL for the current position into either one.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(PhotoGalleryActivity.this);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                GlideApp.with(PhotoGalleryActivity.this).load(getPic.getSelectIdUrlList().get(position))
                        .apply(new RequestOptions().placeholder(R.mipmap.no_preview2).dontAnimate()).into(imageView);
                return imageView;
            }
        };
        GridView gvPicture = findViewById(R.id.gv_picture);
        gvPicture.setAdapter(pictureAdapter);
        gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so the tapped cell's URL
                // is the one stored.
                ParmUtil.selectPicUrl = getPic.getSelectIdUrlList().get(position);
                backToPrintScreen();
            }
        });
        mHandler.showLoading(getString(R.string.tip_resource_loading) + "...", true);
        getNewOrder.getImageResources(mHandler, "http://pictures.example:9012/pic/sctype?type=tk");
    }

    @Override
    public void onBackPressed() {
        backToPrintScreen();
    }

    @Override
    public void onReply(String backData) {
        handleGallery(backData);
    }

    /** The gallery's categories and the pictures of each, in the shape the print screens read ("children" is "null" when a category has none). */
    private void handleGallery(String backData) {
        try {
            JSONObject back = new JSONObject(backData);
            // A code other than 1 returns silently and leaves the grid as it was.
            if (back.getInt("code") != 1) {
                return;
            }
            // Ids, names and English names run in parallel, one entry per category, while URLs are
            // flattened across all categories, so a URL's category is not kept.
            List<Integer> pictureId = new ArrayList<Integer>();
            List<String> pictureName = new ArrayList<String>();
            List<String> pictureEName = new ArrayList<String>();
            List<String> pictureUrl = new ArrayList<String>();
            JSONArray tk = back.getJSONObject("data").getJSONArray("tk");
            for (int i = 0; i < tk.length(); i++) {
                JSONObject category = tk.getJSONObject(i);
                pictureId.add(category.getInt("id"));
                pictureName.add(category.getString("name"));
                pictureEName.add(category.getString("ename"));
                // A JSON null "children" reads as the text "null" through getString, so a category
                // without pictures adds only its id and names.
                if (!category.getString("children").equals("null")) {
                    JSONArray children = category.getJSONArray("children");
                    for (int j = 0; j < children.length(); j++) {
                        pictureUrl.add(children.getJSONObject(j).getString("url"));
                    }
                }
            }
            // The setters run only after the whole array has parsed, so a JSONException part way
            // through leaves getPic unchanged.
            getPic.setTkImageIdList(pictureId);
            getPic.setTkImageNameList(pictureName);
            getPic.setTkImageEnNameList(pictureEName);
            getPic.setSelectIdUrlList(pictureUrl);
            pictureAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            getComm.showText(getString(R.string.error_connt_server));
        }
    }

    private void backToPrintScreen() {
        // A missing extra defaults to 2, and any value other than 3 or 4 returns to the UV screen.
        int position = getIntent().getIntExtra("IS_BACK_MAIN_POSITION", 2);
        if (position == 3) {
            startActivity(new Intent(this, CustomPicCanonActivity.class));
        } else if (position == 4) {
            startActivity(new Intent(this, CustomPicEsponActivity.class));
        } else {
            startActivity(new Intent(this, CustomPicUvActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        mHandler.release();
    }
}
