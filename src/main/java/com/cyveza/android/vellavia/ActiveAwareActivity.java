/*
 * Base activity that, on every resume, marks the screen as on in the ApplicationMain singleton.
 */
package com.cyveza.android.vellavia;

import android.app.Activity;

public abstract class ActiveAwareActivity extends Activity
{
    @Override
    public void onResume()
    {
        super.onResume();
        ApplicationMain.getInstance().setScreenOn(true);
    }
}
