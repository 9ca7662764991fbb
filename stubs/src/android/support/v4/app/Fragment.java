// Stand-in for the Android support library's Fragment (not served by any registry): only named so that Glide's with() overloads compile.
package android.support.v4.app;

/**
 * Empty here, unlike the support library's Fragment with its lifecycle and views.
 */
public class Fragment {
}
