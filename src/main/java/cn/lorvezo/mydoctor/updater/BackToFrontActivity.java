package cn.lorvezo.mydoctor.updater;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with FLAG_ACTIVITY_NEW_TASK from the download notification: starting it brings the
 * app's task to the front, then it closes itself.
 */
public class BackToFrontActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
