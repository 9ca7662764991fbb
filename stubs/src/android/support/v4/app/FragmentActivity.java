// Stand-in for the Android support library's FragmentActivity (not served by any registry): a plain Activity.
package android.support.v4.app;

import android.app.Activity;

/**
 * No getSupportFragmentManager here, unlike the support library's FragmentActivity.
 */
public class FragmentActivity extends Activity {
}
