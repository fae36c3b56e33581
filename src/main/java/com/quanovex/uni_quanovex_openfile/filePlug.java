/*
 * Exposes file actions to the Weex JavaScript side: opening a local document in a reader,
 * installing and checking the X5 document kernel through QbSdk, and sharing a file through the
 * system chooser. openFile stores its arguments in fields and goes through checkPermission, which
 * either calls open at once or requests storage permissions and lets onRequestPermissionsResult
 * call open later with the same stored fields. When the kernel is not yet loadable, open and
 * installLocalTbs start a background thread that polls QbSdk.canLoadX5 every 500 ms and reports
 * progress through keep-alive callbacks. The isloading and isinstalling flags stop a second
 * polling thread of each kind from starting while one runs.
 */
package com.quanovex.uni_quanovex_openfile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.util.HashMap;

//这里继承的类与weex中调用JS方法需要的WXModule
public class filePlug extends WXModule {

    private String TAG = "filePlug";
    private TbsReaderView mTbsReaderView;
    /**
     * Set by the openFile overloads and read by checkPermission and onRequestPermissionsResult, so
     * the arguments survive the asynchronous permission request; only the latest call's values are
     * kept.
     */
    private JSCallback _callback;
    private JSONObject _options;

    @JSMethod(uiThread = true)
    public void openFile(JSONObject options) {
        _options = options;
        // Clearing the callback keeps a callback from an earlier two-argument call from receiving
        // results for this request.
        _callback = null;
        checkPermission();
    }

    @JSMethod(uiThread = true)
    public void openFile(JSONObject options,JSCallback callback) {
        _callback = callback;
        _options = options;
        checkPermission();
    }

    /**
     * Reports every outcome through callback as a JSON object with code and msg: -1 empty path, -2
     * missing file, -3 wrong extension, -4 kernel already loadable, -5 an install already running,
     * 1 install started, then 0 success or -6 failure from the polling thread. The -5, 1, 0 and -6
     * results use invokeAndKeepAlive, since an accepted request delivers both 1 and a final result
     * to the same callback.
     */
    @JSMethod(uiThread = false)
    public void installLocalTbs(JSONObject params,final JSCallback callback) {
        final String tbsFilePath = params.getString("tbsFilePath");
        final boolean isdelete = params.getBooleanValue("isdelete");
        if(TextUtils.isEmpty(tbsFilePath)){
            JSONObject json = new JSONObject();
            json.put("code",-1);
            json.put("msg","tbs 本地文件路径不能为空!");
            callback.invoke(json);
            return;
        }
        final File file = new File(tbsFilePath);
        if(!file.exists()){
            JSONObject json = new JSONObject();
            json.put("code",-2);
            json.put("msg","tbs 文件不存在,检查路径是否正确!");
            callback.invoke(json);
            return;
        }
        boolean canLoadX5 =  QbSdk.canLoadX5(mWXSDKInstance.getContext());
        // The extension is compared lower-cased, so a path such as core.TBS passes as tbs; a path
        // without a dot gives an empty extension and is rejected with -3.
        String extension = getFileType(tbsFilePath).toLowerCase();
        if(!extension.equals("tbs") && !extension.equals("apk")){
            JSONObject json = new JSONObject();
            json.put("code",-3);
            json.put("msg","tbs 内核文件类型不正确，只能是后缀.tbs 或 .apk 文件!");
            callback.invoke(json);
            return;
        }else if(canLoadX5){
            JSONObject json = new JSONObject();
            json.put("code",-4);
            json.put("msg","tbs 内核已安装，无须重复安装");
            callback.invoke(json);
            return;
        }else if(isinstalling){
            JSONObject json = new JSONObject();
            json.put("code",-5);
            json.put("msg","正在操作进行中，请勿重复提交");
            callback.invokeAndKeepAlive(json);
            return;
        }else{
            // Set before the install call so a second request arriving during installation gets
            // -5; only the polling thread clears it.
            isinstalling = true;
            JSONObject json = new JSONObject();
            json.put("code",1);
            json.put("msg","tbs 内核安装中...");
            callback.invokeAndKeepAlive(json);
            QbSdk.installLocalTbsCore(mWXSDKInstance.getContext(),0,tbsFilePath);
        }
        final int heartInterval = 500;
        // Polls once right away and then after each heartInterval sleep; success is checked before
        // the count limit, so a 41st poll that still fails reports -6, after 40 sleeps of 500 ms,
        // about 20 seconds.
        new Thread(new Runnable(){
            @Override
            public void run() {
                boolean flag = true;
                int count = 0;
                while(flag){
                    count++;
                    boolean canLoadX5 =  QbSdk.canLoadX5(mWXSDKInstance.getContext());
                    if(canLoadX5){
                        JSONObject json = new JSONObject();
                        json.put("code",0);
                        json.put("msg","tbs 内核安装成功,可以正常使用了!");
                        callback.invokeAndKeepAlive(json);
                        isinstalling = false;
                        // The source file is removed only after the kernel reports loadable, and
                        // only when the caller asked for it with isdelete.
                        if(isdelete){
                            file.delete();
                        }
                        flag = false;
                        break;
                    }
                    if(count > 40){
                        JSONObject json = new JSONObject();
                        json.put("code",-6);
                        json.put("msg","tbs 内核安装失败!");
                        callback.invokeAndKeepAlive(json);
                        isinstalling = false;
                        flag = false;
                    }
                    try {
                        Thread.sleep(heartInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs with uiThread false, so its boolean is returned directly to the JavaScript caller.
     */
    @JSMethod(uiThread = false)
    public boolean isLoadTbs() {
        return QbSdk.canLoadX5(mWXSDKInstance.getContext());
    }

    /**
     * Guards the polling thread in open: while it is true, a further open call that needs the
     * kernel returns without any callback.
     */
    private boolean isloading = false;
    private boolean isinstalling = false;
    /**
     * Does nothing unless the Weex context is an Activity; an empty filename also returns with no
     * callback. A missing file shows a toast and reports -3; a loadable kernel opens the reader at
     * once after checking the type, otherwise a polling thread waits for the kernel.
     */
    private void open(final JSONObject options, final JSCallback callback){
        if(mWXSDKInstance.getContext() instanceof Activity) {

            String pathName = options.getString("filename");
            String style = options.getString("style");
            String bgcolor = options.getString("bgcolor");
            boolean isbackIcon = options.getBooleanValue("isShowBackIcon");
            if(TextUtils.isEmpty(pathName)){
                //字符串为空
                return;
            }
            if(TextUtils.isEmpty(style)){
                //字符串为空
            }
            if(TextUtils.isEmpty(bgcolor)){
                //字符串为空
            }
            Log.e("pathName",pathName);
            File file = new File(pathName);
            if (!file.exists()) {
                Toast.makeText(mWXSDKInstance.getContext(), "文件路径无效！", Toast.LENGTH_LONG).show();
                JSONObject json = new JSONObject();
                json.put("code", -3);
                json.put("msg", "文件路径无效！");
                if (callback != null) {
                    callback.invoke(json);
                }
                return;
            }
            boolean canLoadX5 =  QbSdk.canLoadX5(mWXSDKInstance.getContext());
            Log.e("mTbsReaderView", "==是否存在X5内核==！" + canLoadX5);
            if(canLoadX5) {
                /**
                 * 判断X5内核是否支持对该类型的文档进行解析
                 */
                 if (!QbSdk.isSuportOpenFile(getFileType(pathName), 1)) {
                    JSONObject json = new JSONObject();
                    json.put("code", -3);
                    json.put("msg", "不支持该类型文件浏览");
                    if (callback != null) {
                        callback.invoke(json);
                    }
                    return;
                }

                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("msg", "文件打开成功");
                TbsReaderActivity.show(mWXSDKInstance.getContext(), pathName,isbackIcon);
                if (callback != null) {
                    callback.invoke(json);
                }

            }else{
                if(isloading){
                    return;
                }
                isloading = true;
                // Each tick is 500 ms, so ticks/(1000/500) gives seconds. For example, ticks 10
                // shows "耗时：5.0秒".
                final float heartInterval = 500;
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        boolean flag = true;
                        float ticks = 0;
                        while(flag){
                            ticks = ticks + 1;
                            boolean canLoadX5 =  QbSdk.canLoadX5(mWXSDKInstance.getContext());
                            // While the kernel is not loadable, each tick re-runs
                            // initX5Environment only when getApkFileSize reports more than 1, and
                            // sends a -1 progress result with the elapsed time.
                            if(!canLoadX5){
                                long apkFileSize = QbSdk.getApkFileSize(mWXSDKInstance.getContext());
                                if(apkFileSize > 1){
                                    QbSdk.initX5Environment(mWXSDKInstance.getContext(), null);
                                }

                                JSONObject json = new JSONObject();
                                json.put("code", -1);
                                json.put("time", "耗时：" + ticks/(1000/heartInterval) + "秒");
                                json.put("msg", "文件浏览tbs 内核还未能成功加载,请保证在连网络的环境下操作,正在重复尝试中...");
                                if (callback != null) {
                                    callback.invokeAndKeepAlive(json);
                                }
                            }else{
                                // The flag is cleared before showing the reader so a later open is
                                // accepted; the callback then gets code 1 and then code 0, in that
                                // order.
                                isloading = false;
                                TbsReaderActivity.show(mWXSDKInstance.getContext(), pathName,isbackIcon);
                                if (callback != null) {
                                    JSONObject json1 = new JSONObject();
                                    json1.put("code", 1);
                                    json1.put("msg", "tbs 内核安装成功,可以正常使用了!");
                                    callback.invokeAndKeepAlive(json1);
                                }
                                if (callback != null) {
                                    JSONObject json2 = new JSONObject();
                                    json2.put("code", 0);
                                    json2.put("msg", "文件打开成功");
                                    callback.invokeAndKeepAlive(json2);
                                }
                                flag = false;
                            }
                            // 1000/500 is 2 ticks per second, so the limit is 120 ticks, about 60
                            // seconds of sleeps; reaching it clears isloading and reports -2.
                            if(ticks >= 1000/heartInterval * 60){
                                //超时处理！
                                isloading = false;
                                flag = false;
                                JSONObject json = new JSONObject();
                                json.put("code", -2);
                                json.put("msg", "文件浏览tbs 内核加载超时,请保证在连网络的环境下操作,或者请重启应用试试");
                                if (callback != null) {
                                    callback.invokeAndKeepAlive(json);
                                }
                            }
                            try {
                                Thread.sleep((long)heartInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }

        }
    }

    /**
     * Reads the stored _options and _callback rather than parameters. From API 23 both storage
     * permissions must already be granted to open directly; otherwise the context is cast to
     * Activity to request them, and opening waits for onRequestPermissionsResult. Below API 23 it
     * opens directly.
     */
    private void checkPermission() {
        //注意看这里是WXSDKInstance
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            int writeStatus = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readStatus = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (writeStatus == PackageManager.PERMISSION_GRANTED && readStatus == PackageManager.PERMISSION_GRANTED) {
                open(_options,_callback);
            } else {
                // The toast appears only when shouldShowRequestPermissionRationale returns true;
                // the permission request is made in either case.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开通文件权限，才能正常获取文件！", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        10053);
            }
        }else{
            open(_options,_callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10053 must match the request code passed in checkPermission. Opening proceeds when at
        // least one of the two storage permissions was granted; if none were, the stored request
        // is dropped without a callback.
        if (requestCode == 10053) {
            int granted = 0;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted++;
                    }
                }
            }
            if (granted > 0) {
                open(_options,_callback);
            }
        }
    }

    //获取文件类型
    static String getFileType(String path) {
        // Returns the text after the last dot with its case kept: /sdcard/doc/a.b.PDF gives PDF,
        // while a.txt. gives an empty string, as do an empty path and a path without a dot.
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        int i = path.lastIndexOf('.');
        if (i <= -1) {
            return "";
        }
        return path.substring(i + 1);
    }

    /**
     * Only logs the level it is given under the mTbsReaderView tag.
     */
    public static void setreturn(int level){
        Log.e("mTbsReaderView", "返回状态！"+level);
    }

    //系统分享集成分享！
    @JSMethod(uiThread = true)
    public void shareToFile(JSONObject options) {
        String filename = options.getString("filename");
        String title = options.getString("title");
        String fileType = options.getString("fileType");
        if(TextUtils.isEmpty(filename)){
            //字符串为空
            return;
        }
        if(TextUtils.isEmpty(title)){
            title = "分享文件";
        }
        if(TextUtils.isEmpty(fileType)){
            fileType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the file is wrapped in a content URI from FileProvider, whose authority
            // must match a provider registered as the package name plus .provider; getUriForFile
            // throws if the path lies outside that provider's configured paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    mWXSDKInstance.getContext(),
                    mWXSDKInstance.getContext().getPackageName() + ".provider",
                    new File(filename)));
        } else {
            // Below API 23 the file is shared as a file URI.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
        }
        // The read grant lets the receiving app open the content URI; NEW_TASK is needed because
        // startActivity is called on a Context that may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(fileType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWXSDKInstance.getContext().startActivity(Intent.createChooser(intent, title));
    }


    /**
     * Opens the file through QbSdk.openFileReader with the given style and top bar colour and no
     * menu data; the value passed to the ValueCallback is ignored.
     */
    public void openFileReader(Context context,String filePath,String style,String color){
        HashMap<String, String> params = new HashMap<String, String>();
        //local 必须设为false,表示该文件在sd卡上,而不是assets目录下,sd卡路径必须是完成路径.
        params.put("local", "false");
        params.put("style", style);
        params.put("topBarBgColor", color);
        params.put("menuData",null);
        //传入调用的接口和文件路径即可,第三个参数是上面申明的params
        QbSdk.openFileReader(context, filePath, params, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

}
