/*
 * Robolectric tests that drive filePlug as a uni-app page would. Each test builds a fresh Activity
 * and module, writes small files into a temporary folder and calls a module method with a JSON
 * options object. It then checks, in order, the codes that reach the JSCallback, plus any Intent
 * the module starts. Tests that need a loaded kernel first run installKernel, which installs a
 * .tbs file.
 */
package com.quanovex.uni_quanovex_openfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilePlugTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private filePlug plug;
    private final Results callback = new Results();

    /** What a page receives: the codes of the results, in order. */
    private static class Results implements JSCallback {
        /**
         * A CopyOnWriteArrayList, so results appended from another thread can be read by await and
         * toString while they arrive.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // Every result must be a JSONObject with a code field; a missing code is recorded as
            // null.
            codes.add(((JSONObject) data).getInteger("code"));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /**
         * Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each round so
         * that results posted there are delivered; the failure message lists every code seen.
         */
        void await(int code) throws InterruptedException {
            for (int i = 0; i < 100 && !codes.contains(code); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("results: " + codes, codes.contains(code));
        }

        @Override
        public String toString() {
            return codes.toString();
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plug = new filePlug();
        plug.mWXSDKInstance = new WXSDKInstance(activity);
    }

    private File file(String name) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so each name, and so
        // installKernel, can be used only once per test. The content, "bytes of " plus the name,
        // is what the share test reads back.
        File file = folder.newFile(name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes("UTF-8"));
        return file;
    }

    private JSONObject options(String key, Object value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    private void installKernel() throws Exception {
        // Uses its own Results so that the install codes never mix into the list kept by callback.
        Results installed = new Results();
        plug.installLocalTbs(options("tbsFilePath", file("k.tbs").getPath()), installed);
        installed.await(0);
    }

    private Intent nextStarted() {
        // Idling first lets intents that the module starts from the main looper be recorded; null
        // means nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void installLocalTbsInstallsTheKernelAndDeletesTheSource() throws Exception {
        File tbs = file("k.tbs");
        assertFalse(plug.isLoadTbs());
        JSONObject params = options("tbsFilePath", tbs.getPath());
        params.put("isdelete", true);
        // Expected sequence: code 1 first, then 0 once done; afterwards isLoadTbs is true and,
        // because isdelete is true, k.tbs is gone.
        plug.installLocalTbs(params, callback);
        callback.await(0);
        assertEquals("[1, 0]", callback.toString());
        assertTrue(plug.isLoadTbs());
        assertFalse(tbs.exists());
    }

    @Test
    public void installLocalTbsRefusesBadInput() throws Exception {
        // These three are checked without waiting, so they must be reported before installLocalTbs
        // returns: an empty path gives -1, a missing file -2 and a .zip file -3. With a kernel in
        // place, a further .apk install appends -4.
        plug.installLocalTbs(options("tbsFilePath", ""), callback);
        plug.installLocalTbs(options("tbsFilePath", folder.getRoot() + "/none.tbs"), callback);
        plug.installLocalTbs(options("tbsFilePath", file("k.zip").getPath()), callback);
        assertEquals("[-1, -2, -3]", callback.toString());
        installKernel();
        plug.installLocalTbs(options("tbsFilePath", file("k2.apk").getPath()), callback);
        assertEquals("[-1, -2, -3, -4]", callback.toString());
    }

    @Test
    public void openFileShowsTheReaderOnceTheKernelLoads() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        installKernel();
        File doc = file("a.docx");
        // Kernel and permissions are ready, so openFile reports 0 at once and starts
        // TbsReaderActivity with the path as its extra.
        plug.openFile(options("filename", doc.getPath()), callback);
        assertEquals("[0]", callback.toString());
        Intent started = nextStarted();
        assertEquals(TbsReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(doc.getPath(), started.getStringExtra("path"));

        // A missing file and the unknown .xyz type both give -3, and neither starts any activity.
        plug.openFile(options("filename", folder.getRoot() + "/none.docx"), callback);
        plug.openFile(options("filename", file("a.xyz").getPath()), callback);
        assertEquals("[0, -3, -3]", callback.toString());
        assertNull(nextStarted());
    }

    @Test
    public void openFileWaitsForTheKernel() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // With no kernel, -1 comes first; after installKernel the request reports 1 then 0 and
        // starts the reader. Only the last three codes are compared, so any earlier entries do not
        // matter.
        plug.openFile(options("filename", file("a.pdf").getPath()), callback);
        callback.await(-1);
        installKernel();
        callback.await(0);
        List<Integer> codes = callback.codes;
        assertEquals("[-1, 1, 0]", codes.subList(codes.size() - 3, codes.size()).toString());
        assertEquals(TbsReaderActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void openFileAsksForStoragePermission() throws Exception {
        installKernel();
        // No permission was granted, so openFile asks with request code 10053 instead of
        // reporting.
        plug.openFile(options("filename", file("a.txt").getPath()), callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10053, request.requestCode);
        int denied = PackageManager.PERMISSION_DENIED;
        // Worked case: two denials give no code at all, while one grant out of two is enough to
        // give [0].
        plug.onRequestPermissionsResult(10053, request.requestedPermissions, new int[]{denied, denied});
        assertTrue(callback.codes.isEmpty());
        plug.onRequestPermissionsResult(10053, request.requestedPermissions, new int[]{denied, PackageManager.PERMISSION_GRANTED});
        assertEquals("[0]", callback.toString());
    }

    @Test
    public void readerScreenShowsTheFileAndGoesBack() throws Exception {
        File doc = file("a.docx");
        Intent intent = new Intent(activity, TbsReaderActivity.class);
        intent.putExtra("path", doc.getPath());
        intent.putExtra("isShowBackIcon", true);
        // The reader is built directly, without the module, with isShowBackIcon true, so the
        // layout holds the back button at index 0 and the reader view at index 1, whose first
        // child is the TextView with the file name.
        TbsReaderActivity reader = Robolectric.buildActivity(TbsReaderActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        TextView shown = (TextView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        assertEquals("a.docx", shown.getText().toString());
        // The first log under the tag mTbsReaderView must end in the NOTIFY_CANDISPLAY value that
        // openFile passes to the reader callback.
        assertTrue(ShadowLog.getLogsForTag("mTbsReaderView").get(0).msg.endsWith("" + TbsReaderView.ReaderCallback.NOTIFY_CANDISPLAY));
        ((Button) layout.getChildAt(0)).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void shareToFileStartsTheChooser() throws Exception {
        File doc = file("a.docx");
        plug.shareToFile(options("filename", doc.getPath()));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("bytes of a.docx", new String(in.readAllBytes(), "UTF-8"));
        }

        plug.shareToFile(options("filename", ""));
        assertNull(nextStarted());

        // Below API 23 the stream is the file's URI.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 for one call and restored in finally, even if shareToFile throws,
        // so the rest of the test runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            plug.shareToFile(options("filename", doc.getPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(doc), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openFileReaderHandsTheFileToTheViewer() throws Exception {
        File doc = file("a.pdf");
        // ShadowQbSdk turns the call into an ACTION_VIEW intent whose extras are the params the
        // module passed; the test expects style 1, topBarBgColor -1 and local false.
        plug.openFileReader(activity, doc.getPath(), "1", "-1");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(doc), view.getData());
        assertEquals("1", view.getStringExtra("style"));
        assertEquals("-1", view.getStringExtra("topBarBgColor"));
        assertEquals("false", view.getStringExtra("local"));
    }
}
