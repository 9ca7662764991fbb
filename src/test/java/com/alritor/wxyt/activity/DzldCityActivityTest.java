package com.alritor.wxyt.activity;

import static com.alritor.wxyt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.alritor.wxyt.R;
import com.alritor.wxyt.TestSupport;
import com.alritor.wxyt.fragment.LdFragment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DzldCityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    private final SharedPreferences dz = app.getSharedPreferences("JM_DZLD", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TestSupport.enableClicks();
        // Long.MAX_VALUE puts the next update check out of reach, so no update dialog interferes.
        config.edit().putLong("checkUpdate", Long.MAX_VALUE).commit();
    }

    /**
     * The trailing comma after each item keeps the checks exact, with no gaps between names.
     */
    private static String items(DzldCityActivity a, int spinner) {
        Spinner s = a.findViewById(spinner);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getCount(); i++) {
            b.append(s.getItemAtPosition(i)).append(',');
        }
        return b.toString();
    }

    private static void select(DzldCityActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a city and submits; returns the cities the province offered. */
    private static String submit(DzldCityActivity a, int province, int city) {
        select(a, R.id.dzld_provinces, province);
        // The city spinner is refilled by the province selection, so it is read only after
        // select() has idled the looper.
        String cities = items(a, R.id.dzld_city);
        select(a, R.id.dzld_city, city);
        a.findViewById(R.id.dzld_buttonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        return cities;
    }

    private String choice() {
        return config.getInt("ldType", -1) + " " + config.getString("ldName", "") + " " + config.getString("ldCode", "");
    }

    /** Waits for the radar's new picture; returns what it asked the data server for. */
    private static String loaded(LdFragment ld) throws Exception {
        assertTrue(waitFor(() -> LdFragment.currentBitmap != null, 20000));
        Field url = LdFragment.class.getDeclaredField("currentUrl");
        url.setAccessible(true);
        String u = (String) url.get(ld);
        // 9 is the length of "&pictype=". The value runs up to "&m=".
        return u.substring(u.indexOf("&pictype=") + 9, u.indexOf("&m="));
    }

    @Test
    public void serverListIsStoredAndTheChoiceReloadsTheRadar() throws Exception {
        // Cleared so that loaded() waits for a picture drawn after this point.
        LdFragment.currentBitmap = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LdFragment ld = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof LdFragment) ld = (LdFragment) f;
        }
        TextView title = ld.getView().findViewById(R.id.title);
        assertEquals("ldpt&place=china", loaded(ld));
        ld.getView().findViewById(R.id.change).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();

        // No list stored yet (dz 0): the server's newer list replaces the built-in one, national maps first.
        DzldCityActivity a = Robolectric.buildActivity(DzldCityActivity.class, open).setup().get();
        // A server list puts "全国" first, with region maps as its cities.
        assertTrue(waitFor(() -> items(a, R.id.dzld_provinces).equals("全国,北京,上海,广东,"), 20000));
        assertEquals("全国,东北,华北,华南,华中,华东,西北,西南,", items(a, R.id.dzld_city));
        // The stored version becomes positive once the server list has been saved.
        assertTrue(dz.getInt("dz", 0) > 0 && dz.getString("dz_data", "").contains("cityCode"));
        LdFragment.currentBitmap = null;
        // Province 3 is 广东 and city 1 is 深圳. A single city gives ldType 1.
        assertEquals("广州,深圳,汕头,", submit(a, 3, 1));
        assertEquals("1 深圳 shenzhen", choice());
        assertEquals("深圳单站雷达", title.getText().toString());
        assertEquals("dzld&city=shenzhen", loaded(ld));

        // A stored list as new as the server's is shown and kept.
        dz.edit().putString("dz_data", "{\"provinceName\":[\"江苏\"],\"cityName\":[[\"南京\"]],\"cityCode\":[[\"nanjing\"]]}").commit();
        DzldCityActivity b = Robolectric.buildActivity(DzldCityActivity.class, open).setup().get();
        // waitFor returning false means the list stayed unchanged for the full 2 s.
        assertFalse(waitFor(() -> !items(b, R.id.dzld_provinces).equals("全国,江苏,"), 2000));
        LdFragment.currentBitmap = null;
        // City 1 under 全国 is a region map, which gives ldType 0.
        submit(b, 0, 1);
        assertEquals("0 东北 dongbei", choice());
        assertEquals("东北雷达拼图", title.getText().toString());
        assertEquals("ldpt&place=dongbei", loaded(ld));
    }

    @Test
    public void brokenStoredListFallsBackToTheBuiltInOne() {
        // With no network, only the stored list or the built-in one can appear.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // cityName holds strings instead of arrays and cityCode is empty, so the stored data
        // cannot be used.
        dz.edit().putInt("dz", 1).putString("dz_data", "{\"provinceName\":[\"X\"],\"cityName\":[\"Y\"],\"cityCode\":[]}").commit();
        DzldCityActivity a = Robolectric.buildActivity(DzldCityActivity.class).setup().get();
        // The built-in list has 31 provinces and no "全国" entry.
        assertTrue(items(a, R.id.dzld_provinces).startsWith("北京,天津,河北,"));
        assertEquals(31, ((Spinner) a.findViewById(R.id.dzld_provinces)).getCount());
        assertEquals("石家庄,张家口,秦皇岛,承德,沧州,", submit(a, 2, 1));
        assertEquals("1 张家口 zhangjiakou", choice());
        // The change is announced by broadcast; this is the first broadcast sent in the test.
        assertEquals("com.alritor.changeLd", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
