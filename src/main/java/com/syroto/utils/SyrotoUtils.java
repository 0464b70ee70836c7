/*
 * Gathers the helpers one app needs around its servers: a lazily created shared instance builds
 * server URLs by type, fetches text over HTTP GET, reads the package's version code and name,
 * checks connectivity and supplies a device identifier. Callers get the instance through
 * getInstance, pass one of the int type constants to GetURL and can hand the result to
 * getJSONData. The AUTH URL embeds the string form of getMacAddress, which also rewrites the
 * address fields held on the shared instance. Most methods catch their own exceptions, log them
 * and return a fallback value such as an empty string, -1 or false.
 */
package com.syroto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SyrotoUtils {
    public final static String STB_TAG_FLAG = "xiaomi";// 标示產品型號的標示符字符串
    public final static String PACKAGENAME = "com.syroto.kexuejisuanqi"; // 本產品的包名
    public final static String APPNAME = "Syroto_Brolife_KeXueJiSuanQi.apk"; // 本APP的名稱
    public final static int APP_SERVER_ID = 28; // 本產品的server id
    public final static Boolean IS_NEED_CHECKUSER = true; // 是否需要檢查用戶信息
    public final static Boolean IS_DEMO_MODEL = false; // 是否使用演示模式，設備號寫死，不需要求解
    public final static Boolean IS_WIFI_MAC = false; // 是否求WIFI mac地址
    final String URL_PREFIX = "http://"; // URL拼接时需要的前缀
    public String URL_APP_IP = "203.0.113.10"; // 同步app到服务器所在的ip
    final String URL_PROXY_PORT = "9080"; // 获取服务端代理地址时，需要接续的端口
    final String URL_PTIP_PORT = "20080"; // 获取PUSH推送地址时，需要接续的端口
    final String URL_APP_SUFFIX = "/app/xm/syroto/brolife/calculator/index.htm"; // 本產品的根目錄
    final String URL_PAGEBACK_SUFFIX = "/app/xm/syroto/brolife/index.htm"; // 本產品的返回地址
    final String URL_AUTH_IP = "203.0.113.10";
    final String URL_AUTH_PORT = "12080";
    final String URL_AUTH_SUFFIX = "/ott-auth/user/authoriry?stbid=";
    final String URL_UPDATE_IP = "203.0.113.10";
    /**
     * Removes both ".apk" and ".APK" from APPNAME, so the update folder is the bare app name
     * between "/update/" and a trailing slash.
     */
    final String URL_UPDATE_SUFFIX = "/update/" + APPNAME.replace(".apk", "").replace(".apk".toUpperCase(), "") + "/";
    final String APPVERSION = "version.json";
    /**
     * Selects the return form of getMacAddress: MAC_TYPE_INTEGER gives the decimal-digit form, any
     * other value gives the colon string.
     */
    public final int MAC_TYPE_STRING = 0;
    public final int MAC_TYPE_INTEGER = 1;
    public final int APP = 1; // 本產品的根目錄的地址
    public final int AUTH = 2; // 本產品的認證
    public final int UPDATE_VERSION = 3; // 升級時，獲取version.json文件
    public final int UPDATE_APPNAME = 4; // 升級時，獲取apk文件
    public final int APP_BACK_URL = 5; // 本產品的返回地址
    public final int PROXY_IP_PORT = 6; // 本產品須使用的代理地址和端口
    public final int PT_IP_PORT = 7; // 本產品須使用PUSH推送的ip，通过URL获取
    /**
     * Holds the one shared instance once getInstance has created it; every later call returns this
     * same object.
     */
    private static SyrotoUtils utilsInstance = null;
    /**
     * Both address fields are overwritten on each non-demo call to getMacAddress.
     */
    private String myMacAddress = ""; // 本機的mac地址（鏈接轉換狀態）
    private long myMacAddress_int = 0; // 本機的mac地址（整形狀態）。根据mac地址生成
    public String deviceAgent = ""; // 設備型號
    Config syrotoConfig = null; // 本產品的一些參數配置

    /*
     * 构造函数
     */
    private SyrotoUtils() {
        // Lowercased once when the instance is built, so deviceAgent can be compared without
        // regard to case.
        deviceAgent = Build.MODEL.toLowerCase();
    }

    /*
     * 获取工具类实例
     */
    public static SyrotoUtils getInstance() {
        // Creation happens only on the first call; later calls skip the constructor and reuse the
        // stored instance.
        if (utilsInstance == null) {
            utilsInstance = new SyrotoUtils();
        }
        return utilsInstance;
    }

    /*
     * 设备号的形式进行再次封装
     *
     * @mactype 设备编码的形式（0:字符串形式，1:整形）
     */
    public String getMacAddress(Context ctx, int mactype) {
        try {
            // Demo mode returns "123456" for both mactype values and leaves the stored address
            // fields untouched.
            if (IS_DEMO_MODEL) {
                return "123456";
            }
            // 设备号写死的mac地址前缀
            myMacAddress = "10:48:b1";
            String[] macAddArr;
            if (myMacAddress.indexOf(":") > -1) {
                macAddArr = myMacAddress.split(":");
            } else {
                macAddArr = new String[]{};
            }
            String tempResult = "";
            // Each hex part becomes decimal text appended in order, so "10:48:b1" gives "16" +
            // "72" + "177" = "1672177".
            for (int i = 0; i < macAddArr.length; i++) {
                tempResult = tempResult + Integer.parseInt(macAddArr[i], 16);
            }
            // If any part is not valid hex, the exception skips this assignment and
            // myMacAddress_int keeps its earlier value.
            myMacAddress_int = new Long(tempResult);
        } catch (NumberFormatException e) {
            Log.e("getMacAddress error:", e.getMessage());
        } catch (Exception e) {
            Log.e("getMacAddress error:", e.getMessage());
        }

        // Any mactype other than MAC_TYPE_INTEGER returns the colon string.
        return mactype == MAC_TYPE_INTEGER ? ("" + myMacAddress_int)
                : myMacAddress;
    }

    /*
     * 获取设备的mac地址
     */
    private String getLineMacAddress(String macFlg) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Matches on a lowercased substring of the interface name, so the first interface
                // whose name contains macFlg and has a hardware address wins.
                if (intf.getName().toLowerCase().contains(macFlg)) {
                    byte[] ha = intf.getHardwareAddress();
                    if (ha != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < ha.length; ++i) {
                            if (i > 0) {
                                sb.append(":");
                            }
                            // Each byte is printed as two lowercase hex digits, and bytes are
                            // joined by colons, for example "0a:1b:2c".
                            sb.append(String.format("%1$02x", ha[i]));
                        }
                        return (sb.toString());
                    }
                }
            }
            // Reached when no matching interface exposes a hardware address; a SocketException
            // also yields "".
            return ("");
        } catch (SocketException e) {
            return ("");
        }

    }

    /*
     * 通过URL，获取返回值（版本号、ip和端口号、推送的ip）
     */
    public String getJSONData(String url) {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
            HttpParams httpParameters = client.getParams();
            // The connection attempt is limited to 3 seconds and each read waits at most 5
            // seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"),
                        8192);
                // Every line, including the last, ends with "\n" in the result; a response without
                // an entity gives "".
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line + "\n");
                }

                reader.close();
            }
        } catch (Exception e) {
            builder.setLength(0); // 出錯時不返回不完整的數據
            Log.e("SyrotoUtils.getJSONStr", e.getMessage());
        } finally {
            client.getConnectionManager().shutdown(); // 關閉連接，釋放資源
            // The return in finally means the method always returns a string, either the full body
            // or "" after an error.
            return builder.toString();
        }
    }

    /*
     * 获取需要连接的URL
     *
     * @type 需要连接的URL（需要参考 SyrotoUtils类〉。
     */
    public String GetURL(int type, Context ctx) {
        StringBuffer urlBuffer = new StringBuffer(URL_PREFIX);
        switch (type) {
            case APP:
                urlBuffer.append(URL_APP_IP);
                urlBuffer.append(URL_APP_SUFFIX);
                break;
            case UPDATE_VERSION:
                urlBuffer.append(URL_UPDATE_IP);
                urlBuffer.append(URL_UPDATE_SUFFIX);
                urlBuffer.append(APPVERSION);
                break;
            case UPDATE_APPNAME:
                urlBuffer.append(URL_UPDATE_IP);
                urlBuffer.append(URL_UPDATE_SUFFIX);
                urlBuffer.append(APPNAME);
                break;
            case APP_BACK_URL:
                urlBuffer.append(URL_APP_IP);
                urlBuffer.append(URL_PAGEBACK_SUFFIX);
                break;
            case AUTH:
                // Port and path are added here, and the string-form device address is appended
                // last as the value of the stbid parameter.
                urlBuffer.append(URL_AUTH_IP + ":" + URL_AUTH_PORT);
                urlBuffer.append(URL_AUTH_SUFFIX);
                urlBuffer.append(getMacAddress(ctx, MAC_TYPE_STRING));
                break;
            case PROXY_IP_PORT:
                urlBuffer.append(URL_APP_IP + ":" + URL_PROXY_PORT);
                break;
            case PT_IP_PORT:
                urlBuffer.append(URL_APP_IP + ":" + URL_PTIP_PORT);
                break;
        }
        return urlBuffer.toString();

    }

    /*
     * 获取apk的code
     */
    public int getVerCode(Context context) {
        int verCode = -1;
        try {
            // Looks up the fixed PACKAGENAME rather than the caller's context package; if the
            // lookup fails, -1 is returned.
            verCode = context.getPackageManager().getPackageInfo(PACKAGENAME, 0).versionCode;
        } catch (Exception e) {
            Log.e("SyrotoUtils.getVerCode", e.getMessage());
        }
        return verCode;
    }

    /*
     * 获取apk的版本名
     */
    public String getVerName(Context context) {
        String verName = "";
        try {
            // If the lookup fails, the empty string set above is returned.
            verName = context.getPackageManager().getPackageInfo(PACKAGENAME, 0).versionName;

        } catch (Exception e) {
            Log.e("SyrotoUtils.getVerName", e.getMessage());
        }
        return verName;
    }

    /*
     * 判断是否联网
     */
    public boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {

                NetworkInfo info = connectivity.getActiveNetworkInfo();
                // Returns true only when an active network exists, reports itself connected and
                // its state is CONNECTED; every other case, and any exception, gives false.
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.v("SyrotoUtils.isNetworkAvailable", e.getMessage());
        }
        return false;
    }
}
