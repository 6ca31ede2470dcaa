/*
 * Shows a view wrapper, cached in UnconWindowManager under the intent's int "key" extra, as this
 * activity's content. It pauses the wrapper's decode thread when the activity stops and interrupts
 * that thread when the activity is destroyed.
 */
package com.sollenor.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sollenor.remote.utils.Logger;
import com.sollenor.remote.views.UnconViewWrapper;

public class UFSActivity extends Activity {

    UnconViewWrapper unconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Nightmare","RemoteActivity onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry extras. A missing "key" reads as 0, and a key with
        // nothing cached yields null, which fails below.
        int key = extras.getInt("key");
        unconView = UnconWindowManager.getInstance().getView(key);

        // The wrapper must have no parent here, such as the float container, or adding it throws.
        setContentView(unconView);

        Logger.d("view x:"+unconView.getX()+" y:"+unconView.getY()+" width:"+unconView.getWidth()+" height:"+unconView.getHeight());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Nightmare","RemoteActivity onStop");
        unconView.unconRenderView.thread.pauseThread();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Nightmare","RemoteActivity onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Nightmare","RemoteActivity onDestroy");
        unconView.unconRenderView.thread.interrupt();
    }
}
