// Stand-in for the Wear support library's WearableActivity, which no registry here serves: an
// Activity; ambient (always-on) mode has no screen to dim on the JVM.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    public void setAmbientEnabled() {
    }
}
