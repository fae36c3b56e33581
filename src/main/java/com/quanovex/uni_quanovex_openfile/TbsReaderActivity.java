/*
 * Shows a local file in X5's TbsReaderView. show() puts the path and a back-button flag into the
 * Intent that starts this activity. onCreate reads both back and stacks the optional back button
 * above the reader in a vertical layout. It opens the file only when preOpen accepts the type that
 * filePlug.getFileType gives for the path. Every reader event goes on to filePlug.setreturn, and
 * onDestroy stops the reader.
 */
package com.quanovex.uni_quanovex_openfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.TbsReaderView;

//文件浏览页面：用 X5 的 TbsReaderView 打开本地文件
public class TbsReaderActivity extends Activity implements TbsReaderView.ReaderCallback {

    private TbsReaderView mTbsReaderView;

    public static void show(Context context, String path, boolean isShowBackIcon) {
        Intent intent = new Intent(context, TbsReaderActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("isShowBackIcon", isShowBackIcon);
        // A non-Activity context, such as the application, has no task of its own, so Android
        // requires FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra("isShowBackIcon", false)) {
            Button back = new Button(this);
            back.setText("返回");
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            layout.addView(back);
        }
        mTbsReaderView = new TbsReaderView(this, this);
        // Height 0 with weight 1 gives the reader all the height that the back button leaves.
        layout.addView(mTbsReaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        Bundle bundle = new Bundle();
        bundle.putString(TbsReaderView.KEY_FILE_PATH, path);
        bundle.putString(TbsReaderView.KEY_TEMP_PATH, getCacheDir().getPath());
        // When preOpen returns false, the file is not opened and this screen reports nothing
        // itself.
        if (mTbsReaderView.preOpen(filePlug.getFileType(path), false)) {
            mTbsReaderView.openFile(bundle);
        }
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
        filePlug.setreturn(actionType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTbsReaderView.onStop();
    }
}
