// Stand-in for Tencent's X5 kernel, which Tencent's servers deliver and no registry serves:
// a Robolectric shadow of the kernel-facing members of QbSdk that the plug-in calls.
// The installed kernel is a copy of the given file in the app's private storage.
package com.quanovex.uni_quanovex_openfile.x5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

@Implements(QbSdk.class)
public class ShadowQbSdk {

    private static File kernel(Context context) {
        return new File(context.getFilesDir(), "x5kernel");
    }

    @Implementation
    protected static boolean canLoadX5(Context context) {
        return kernel(context).exists();
    }

    @Implementation
    protected static void installLocalTbsCore(Context context, int version, String path) {
        try {
            Files.copy(new File(path).toPath(), kernel(context).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static int openFileReader(Context context, String path, HashMap<String, String> params, ValueCallback<String> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
        for (Map.Entry<String, String> param : params.entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Always 0 here, whatever the file, and only an ACTION_VIEW intent is started; the real
        // openFileReader returns a code that depends on how it opened the file.
        return 0;
    }
}
