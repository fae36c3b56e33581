// Stand-in for Tencent's X5 kernel, which Tencent's servers deliver and no registry serves:
// a Robolectric shadow of the TbsReaderView members that the reader screen calls. It shows
// the opened file's name and reports it to the ReaderCallback.
package com.quanovex.uni_quanovex_openfile.x5;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;

@Implements(TbsReaderView.class)
public class ShadowTbsReaderView extends ShadowViewGroup {

    @RealObject
    private TbsReaderView realView;
    private TbsReaderView.ReaderCallback callback;

    @Implementation
    protected void __constructor__(Context context, TbsReaderView.ReaderCallback readerCallback) {
        callback = readerCallback;
    }

    @Implementation
    protected boolean preOpen(String extension, boolean download) {
        return QbSdk.isSuportOpenFile(extension, 1);
    }

    @Implementation
    protected void openFile(Bundle bundle) {
        File file = new File(bundle.getString(TbsReaderView.KEY_FILE_PATH));
        if (!file.isFile()) {
            callback.onCallBackAction(TbsReaderView.ReaderCallback.NOTIFY_ERRORCODE, file.getPath(), null);
            return;
        }
        // Only the file's name is shown here, while the real TbsReaderView renders the document
        // itself.
        TextView text = new TextView(realView.getContext());
        text.setText(file.getName());
        realView.addView(text);
        callback.onCallBackAction(TbsReaderView.ReaderCallback.NOTIFY_CANDISPLAY, file.getPath(), null);
    }

    @Implementation
    protected void onStop() {
        realView.removeAllViews();
    }
}
