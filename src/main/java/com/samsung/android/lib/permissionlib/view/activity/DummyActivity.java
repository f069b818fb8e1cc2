/*
 * Relays the Intent passed in the "intent" extra: onCreate starts it for a result, and when that
 * activity returns, onActivityResult broadcasts a fixed action limited to this app's package and
 * then finishes, whatever the result code was.
 */
package com.samsung.android.lib.permissionlib.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.lib.permissionlib.log.Logger;

public class DummyActivity extends Activity {
    private final String TAG = "DummyActivity";

    private Logger logger = new Logger();
    private final int requestCode = 153;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        logger.debug(TAG, "onActivityResult() " + requestCode);

        // The case label 153 must equal the requestCode field used in onCreate; any other code is
        // ignored and the activity stays open.
        switch (requestCode) {
            case 153 : {

                Intent intent = new Intent("com.samsung.android.lib.permissionlib.result");
                intent.setPackage(this.getPackageName());
                sendBroadcast(intent);

                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(TAG, "onCreate()");

        Intent settingIntent = (Intent) getIntent().getParcelableExtra(
                "intent");

        logger.debug(TAG, "settingIntent : " + settingIntent);

        startActivityForResult(settingIntent, requestCode);
    }
}
