/*
 * Activity base class that sets the application's screen-on flag to true on every resume.
 */
package app.core;

import androidx.fragment.app.FragmentActivity;

import com.cyveza.android.vellavia.ApplicationMain;

public abstract class BaseFragment extends FragmentActivity {
    public BaseFragment() {
        super();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationMain.getInstance().setScreenOn(true);
    }
}
