/*
 * Robolectric runner that plays the uni-app host for a list of page calls read from the calls
 * system property, a JSON array of [name, options] pairs. run() sends each call to the module,
 * answers any storage request it raised, then runs the main looper for about a second. After the
 * last call it keeps running until two seconds pass without a result, at most 70 seconds. Results
 * and every started reader screen, chooser or viewer are printed rather than asserted.
 */
package com.quanovex.uni_quanovex_openfile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The host's part, as the uni-app runtime would do it: a page's calls, given as JSON in
 * -Dcalls, reach the module through its @JSMethod methods; -Dgrant=false denies storage.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    private Activity activity;
    private filePlug module;
    /**
     * The last request already answered; requests are compared by identity, so each one is
     * answered once.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Time of the latest printed result; volatile because callbacks may arrive on another thread
     * while waitQuiet reads it.
     */
    private volatile long lastResult;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new filePlug();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // Example: calls set to [["openFile",{"filename":"a.pdf"}]] makes one openFile call; with
        // no property the array is empty and only the final wait runs.
        for (Object item : JSON.parseArray(System.getProperty("calls", "[]"))) {
            JSONArray call = (JSONArray) item;
            String name = call.getString(0);
            JSONObject options = call.getJSONObject(1);
            if (name.equals("openFileReader")) {
                // openFileReader takes the Activity and three strings, so it is called directly
                // with filename, style and bgcolor from the options.
                module.openFileReader(activity, options.getString("filename"), options.getString("style"), options.getString("bgcolor"));
            } else {
                callJs(name, options);
            }
            answerPermissions();
            // Quiet and max are both 1000, so every call gets about one second of main-looper
            // time.
            waitQuiet(1000, 1000);
        }
        waitQuiet(2000, 70000);
    }

    private void callJs(final String name, JSONObject options) throws Exception {
        Method method = null;
        for (Method m : filePlug.class.getMethods()) {
            // Among @JSMethod methods with this name, the one with the most parameters wins.
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)
                    && (method == null || m.getParameterCount() > method.getParameterCount())) {
                method = m;
            }
        }
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + data);
                lastResult = System.currentTimeMillis();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        // Arrays.copyOf fits the arguments to that method: one parameter gets only options, two
        // get options and callback, and a third would be null.
        Object[] args = Arrays.copyOf(new Object[]{options, callback}, method.getParameterCount());
        Object returned = method.invoke(module, args);
        if (method.getReturnType() != void.class) {
            // A return value is printed through the callback like an asynchronous result, which
            // also resets the quiet timer.
            callback.invoke(returned);
        }
    }

    /** The user answers the storage request, and uni-app hands the Activity's result to the module. */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        // Storage is granted unless grant is exactly false.
        boolean grant = !"false".equals(System.getProperty("grant"));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application as well makes later permission checks pass, as
            // after a real user grant.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("storage permission " + (grant ? "granted" : "denied"));
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main thread until no result came for quietMillis, at most maxMillis. */
    private void waitQuiet(long quietMillis, long maxMillis) throws Exception {
        long start = System.currentTimeMillis();
        // The quiet period counts from this call, not from an older result.
        lastResult = start;
        while (System.currentTimeMillis() - lastResult < quietMillis && System.currentTimeMillis() - start < maxMillis) {
            shadowOf(Looper.getMainLooper()).idle();
            printStarted();
            Thread.sleep(50);
        }
    }

    private void printStarted() throws Exception {
        Intent intent;
        // Drains every started intent; intents of any other kind are dropped unprinted.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(TbsReaderActivity.class.getName())) {
                // The reader is actually launched so that its view tree can be described.
                Activity reader = Robolectric.buildActivity(TbsReaderActivity.class, intent).setup().get();
                StringBuilder shown = new StringBuilder("reader screen:");
                describe(reader.findViewById(android.R.id.content), shown);
                System.out.println(shown);
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
                try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                    System.out.println("chooser: title " + intent.getStringExtra(Intent.EXTRA_TITLE) + ", type " + send.getType()
                            + ", stream " + stream + ", reads back: " + new String(in.readAllBytes(), "UTF-8"));
                }
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                System.out.println("viewer: " + intent.getAction() + " " + intent.getData() + " " + intent.getExtras());
            }
        }
    }

    private void describe(View view, StringBuilder out) {
        // Button is tested first because it is a TextView too; groups are walked depth-first, so
        // the back control comes before the shown name.
        if (view instanceof Button) {
            out.append(" back control \"").append(((Button) view).getText()).append('"');
        } else if (view instanceof TextView) {
            out.append(" shows \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
