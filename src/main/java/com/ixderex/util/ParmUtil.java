/*
 * Settings, connection streams, the selected model, custom film sizes and cut records are kept in
 * static fields behind instance getters and setters. loadSharedPreferences rebuilds the settings
 * from string entries in the "phonecut" preferences, the custom sizes from a JSON array, and four
 * record lists from CRLF-separated files in the app's files directory; saveCustomSize writes the
 * sizes back. Several stored flags are inverted on load, so a saved "1" turns those settings off.
 */
package com.ixderex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;
import com.ixderex.phonecut.CustomPicCanonActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.canon.android.print.ij.sdk.CanonPrintDeviceBase;

/**
 * Settings and state shared by every screen. All values are static, so each new ParmUtil sees
 * the same ones. The screens write SharedPreferences themselves; SplashActivity loads them back
 * with loadSharedPreferences.
 */
public class ParmUtil {
    public static final String SP_NAME = "phonecut";

    public static boolean isConnectBle = false;
    public static boolean isConnectWifi = false;
    public static boolean isNowMatchUser = false;
    public static boolean isClickHistory = false;
    public static boolean isGetAccoutSucc = false;
    public static boolean isSendAccoutSucc = false;
    public static OutputStream bleOs, wifiOs;
    public static String nowForce = "", nowSpeed = "";
    public static String catName, brandName, brandEnName, modelName, modelShowName;
    public static String modelUrl = "", modelSizeX = "", modelSizeY = "", modelTime = "";
    public static String selectPicUrl = "";
    /**
     * Each map holds the string keys "wSize" and "lSize"; loadSharedPreferences clears and refills
     * this list, and saveCustomSize stores it.
     */
    public static List<Map<String, String>> customSizeMapList = new ArrayList<Map<String, String>>();
    // Printers found by the Canon and Epson screens, kept while the app runs
    public static List<CustomPicCanonActivity.PrinterItem> mPrinterList = new ArrayList<CustomPicCanonActivity.PrinterItem>();
    public static CanonPrintDeviceBase canonDevice;
    public static List<EpsPrinter> epsPrinterArrayList = new ArrayList<EpsPrinter>();

    private static int typeModel = 1, typePreModel = 0, typeProduct = 0;
    private static String forceA = "300", forceB = "200", forceC = "380";
    /**
     * These defaults match what loadSharedPreferences gives for missing keys, because it inverts
     * center_cut, ymirror and rotate.
     */
    private static boolean centerShow = true, xMirror = false, yMirror = true, exchange = true, sort = false;
    private static double agNum = 0.0, csNum = 0.0;
    private static boolean autoState = false, autoCutCircle = false, bleState = false;
    private static String wifiAddr = "", usable = "0", allNum = "0";
    private static boolean useVersion = false, isCutSuccess = false, english = false;
    private static String user, token, printIp, printName;
    /**
     * isSynchronizeSucc starts false here, but loading sets it true unless "synchronize_succ"
     * holds "1".
     */
    private static boolean isSynchronizeing = false, isSynchronizeSucc = false, needSynchronizeData = false;
    /**
     * Final, so each getter hands out the same list object every time; loading clears and refills
     * these lists in place, so a list a screen already holds stays current.
     */
    private static final List<String> modifiedProductInfo = new ArrayList<String>();
    private static final List<String> cutHistoryRecode = new ArrayList<String>();
    private static final List<String> cutTime = new ArrayList<String>();
    private static final List<String> cutProduct = new ArrayList<String>();

    public int getTypeModel() { return typeModel; }
    /**
     * Anything outside 1 to 4 becomes 1, for example 0 or 5; loading goes through this setter, so
     * a stored "7" also ends as 1.
     */
    public void setTypeModel(int type) { typeModel = (type >= 1 && type <= 4) ? type : 1; }
    public int getTypePreModel() { return typePreModel; }
    public void setTypePreModel(int type) { typePreModel = type; }
    public int getTypeProduct() { return typeProduct; }
    public void setTypeProduct(int type) { typeProduct = type; }

    public String getForceA() { return forceA; }
    public void setForceA(String force) { forceA = force; }
    public String getForceB() { return forceB; }
    public void setForceB(String force) { forceB = force; }
    public String getForceC() { return forceC; }
    public void setForceC(String force) { forceC = force; }

    public boolean getCentertShowState() { return centerShow; }
    public void setCentertShowState(boolean state) { centerShow = state; }
    public boolean getXmirrorState() { return xMirror; }
    public void setXmirrorOutState(boolean state) { xMirror = state; }
    public boolean getYmirrorState() { return yMirror; }
    public void setYmirrorOutState(boolean state) { yMirror = state; }
    public boolean getExchangeOutState() { return exchange; }
    public void setExchangeOutState(boolean state) { exchange = state; }
    public boolean getSortOutState() { return sort; }
    public void setSortOutState(boolean state) { sort = state; }
    public double getAgNum() { return agNum; }
    public void setAgNum(double num) { agNum = num; }
    public double getCsNum() { return csNum; }
    public void setCsNum(double num) { csNum = num; }

    public boolean getAutoState() { return autoState; }
    public void setAutoState(boolean state) { autoState = state; }
    public boolean getAutoCutCircleState() { return autoCutCircle; }
    public void setAutoCutCircleState(boolean state) { autoCutCircle = state; }
    public boolean getBleState() { return bleState; }
    public void setBleState(boolean state) { bleState = state; }
    public String getWifiAddr() { return wifiAddr; }
    public void setWifiAddr(String addr) { wifiAddr = addr; }

    public String getUsable() { return usable; }
    public void setUsable(String num) { usable = num; }
    public String getAllNum() { return allNum; }
    public void setAllNum(String num) { allNum = num; }
    public boolean getUseVersionState() { return useVersion; }
    public void setUseVersionState(boolean state) { useVersion = state; }
    public boolean getIsCutSuccess() { return isCutSuccess; }
    public void setIsCutSuccess(boolean state) { isCutSuccess = state; }
    public String getUser() { return user; }
    public void setUser(String name) { user = name; }
    public String getToken() { return token; }
    public void setToken(String value) { token = value; }
    public boolean getEnglishState() { return english; }
    public void setEnglishState(boolean state) { english = state; }
    public String getPrintIp() { return printIp; }
    public void setPrintIp(String ip) { printIp = ip; }
    public String getPrintName() { return printName; }
    public void setPrintName(String name) { printName = name; }
    public void setIsSynchronizeing(boolean state) { isSynchronizeing = state; }
    public void setIsSynchronizeSucc(boolean state) { isSynchronizeSucc = state; }
    public void setNeedSynchronizeData(boolean state) { needSynchronizeData = state; }

    public List<String> getModifiedProductInfo() { return modifiedProductInfo; }
    public List<String> getCutHistoryRecode() { return cutHistoryRecode; }
    public List<String> getCutTime() { return cutTime; }
    public List<String> getCutProduct() { return cutProduct; }

    /**
     * Every key is read back with getString, so values must be stored as strings through this
     * method; an int or boolean under the same key would make getString throw ClassCastException.
     */
    public void setSharedPreferences(Context ctx, String key, String value) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Loads every saved setting and list. A missing key, or "0" written by the reset, means that key's default. */
    public void loadSharedPreferences(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A non-numeric stored value throws NumberFormatException and ends the whole load;
        // type_product is assigned directly, without setTypeModel's range check.
        setTypeModel(Integer.parseInt(sp.getString("type_model", "1")));
        typeProduct = Integer.parseInt(sp.getString("type_product", "0"));
        // A missing key or a stored "0" gives the default, so "0" under a_force yields "300".
        forceA = saved(sp, "a_force", "300");
        forceB = saved(sp, "b_force", "200");
        forceC = saved(sp, "c_force", "380");
        // Inverted flags: a stored "1" turns centerShow, yMirror and exchange off, and a missing
        // key leaves them on.
        centerShow = !"1".equals(sp.getString("center_cut", "0"));
        xMirror = "1".equals(sp.getString("xmirror", "0"));
        yMirror = !"1".equals(sp.getString("ymirror", "0"));
        exchange = !"1".equals(sp.getString("rotate", "0"));
        sort = "1".equals(sp.getString("sort", "0"));
        // Missing keys give 0.0, while non-numeric text throws NumberFormatException out of the
        // load.
        agNum = Double.parseDouble(sp.getString("agNum", "0"));
        csNum = Double.parseDouble(sp.getString("csNum", "0"));
        autoState = "1".equals(sp.getString("auto_state", "0"));
        autoCutCircle = "1".equals(sp.getString("open_auto", "0"));
        bleState = "1".equals(sp.getString("ble_state", "0"));
        wifiAddr = sp.getString("wifi_addr", "");
        usable = sp.getString("usable", "0");
        allNum = sp.getString("all_num", "0");
        useVersion = "1".equals(sp.getString("use_version", "0"));
        english = "1".equals(sp.getString("english", "0"));
        // These four stay null when never saved, unlike the string settings above, which default
        // to "" or "0".
        user = sp.getString("user", null);
        token = sp.getString("token", null);
        printIp = sp.getString("printIp", null);
        printName = sp.getString("printName", null);
        isSynchronizeSucc = !"1".equals(sp.getString("synchronize_succ", "0"));
        // Clearing first keeps a second load from appending duplicate sizes.
        customSizeMapList.clear();
        try {
            // An element without wSize or lSize throws JSONException, which stops the loop and
            // keeps only the sizes read before it.
            JSONArray sizes = new JSONArray(sp.getString("custom_size", "[]"));
            for (int i = 0; i < sizes.length(); i++) {
                Map<String, String> size = new HashMap<String, String>();
                size.put("wSize", sizes.getJSONObject(i).getString("wSize"));
                size.put("lSize", sizes.getJSONObject(i).getString("lSize"));
                customSizeMapList.add(size);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String dir = ctx.getFilesDir().toString();
        // Files are "history", "statistics", "cut_time" and "modified_info" in getFilesDir; each
        // list is cleared even when its file is missing.
        loadLines(dir, "history", cutHistoryRecode);
        loadLines(dir, "statistics", cutProduct);
        loadLines(dir, "cut_time", cutTime);
        loadLines(dir, "modified_info", modifiedProductInfo);
    }

    /** Saves customSizeMapList under "custom_size". */
    public void saveCustomSize(Context ctx) {
        JSONArray sizes = new JSONArray();
        try {
            for (Map<String, String> size : customSizeMapList) {
                // Only wSize and lSize are written, so any other keys in a map are dropped when
                // saved.
                sizes.put(new JSONObject().put("wSize", size.get("wSize")).put("lSize", size.get("lSize")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSharedPreferences(ctx, "custom_size", sizes.toString());
    }

    private static String saved(SharedPreferences sp, String key, String def) {
        // The lookup default is "0" rather than def, so a missing key and a stored "0" both map to
        // def.
        String value = sp.getString(key, "0");
        return value.equals("0") ? def : value;
    }

    private void loadLines(String dir, String name, List<String> list) {
        list.clear();
        try {
            // Only "\r\n" separates entries, and empty pieces are skipped: "a\r\n\r\nb\r\n" gives
            // [a, b], while a file using bare "\n" becomes one entry.
            for (String line : readToText(dir + "/" + name).split("\r\n")) {
                if (line.length() > 0) {
                    list.add(line);
                }
            }
        } catch (IOException e) {
            // Nothing saved yet.
        }
    }

    /**
     * The buffer is sized from file.length(), which is 0 for a missing file; FileInputStream then
     * throws FileNotFoundException, an IOException.
     */
    public String readToText(String absPath) throws IOException {
        File file = new File(absPath);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or end of file is reached.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Returns false both when the file is absent and when deletion fails.
     */
    public boolean deleteFile(String dir, String name) {
        File file = new File(dir, name);
        return file.exists() && file.delete();
    }

    /**
     * Call after loadSharedPreferences, or english still holds its false default and the device
     * locale is used.
     */
    public void initLanguageState(Context ctx) {
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(english ? Locale.ENGLISH : Locale.getDefault());
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
