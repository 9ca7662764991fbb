/*
 * Lets the user pick a province and then a city or region from two spinners, and saves the chosen
 * name and code. The lists start from built-in tables and are replaced by a cached server copy
 * when that copy parses. In the background, ConfigFetchThread asks a config server for a list
 * version and keys. When that version is newer than the cached one, DataFetchThread downloads the
 * lists from one of several decrypted server addresses, caches them and redraws the province
 * spinner through a handler. The selection listeners keep provinceIndex and cityIndex current. The
 * submit button goes through a handler that stores the choice, broadcasts a change and closes the
 * screen.
 */
package com.alritor.wxyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.util.CryptoUtil;
import com.alritor.wxyt.util.NetworkRequest;
import com.alritor.wxyt.util.UpdateUtil;
import com.alritor.wxyt.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DzldCityActivity extends Activity {

    /**
     * provinces, cities and cityCodes are read with the same indexes: cities[p][c] is shown and
     * cityCodes[p][c] is saved, so each row of cities must line up with the same row of cityCodes.
     */
    private String[] provinces;
    private String[][] cities;
    private String[][] cityCodes;
    private List<String> provinceList = new ArrayList<String>();
    private List<String> cityList = new ArrayList<String>();
    /**
     * Spinner positions, set by the selection listeners and read when the choice is submitted.
     */
    private int provinceIndex;
    private int cityIndex;
    private String cityName;
    private String cityCode;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Button submitButton;
    private SharedPreferences configPrefs;
    private SharedPreferences dzPrefs;
    /**
     * Which of the two config servers (0 or 1) is asked next; currentUrl is rebuilt from it after
     * each config failure.
     */
    private int serverIndex = 0;
    private String currentUrl = UrlBuilder.getConfigValue(serverIndex);
    /**
     * Counts failed or unparsable data downloads since the activity started; nothing resets it, so
     * it caps the total number of data attempts.
     */
    private int failCount = 0;
    // 配置接口连续失败的次数
    private int configFailCount = 0;
    /**
     * Set from the config reply: sData holds the encrypted server list, key decrypts it and
     * encrypts the signature, and word and sId feed the signature.
     */
    private String sData = "";
    private int sId;
    private String key = "";
    private String word = "";
    /**
     * Number of data servers decrypted from sData; 0 when the list could not be decoded.
     */
    private int serverCount;
    /**
     * Position in the server list for the next data request; it is saved as data_index after every
     * change.
     */
    private int dataIndex = 0;
    private String sign = "";
    /**
     * List versions: localDz is the one saved with the cached list, remoteDz the one the config
     * server reports. A download only happens when remoteDz is greater.
     */
    private int localDz = 0;
    private int remoteDz = 0;
    private String cachedDzData = null;

    /**
     * Refills the shared provinceList from the current provinces array. The same list object is
     * cleared on each call, so an adapter built from an earlier call ends up with the new contents
     * too.
     */
    public List<String> getProvinceNames() {
        provinceList.clear();
        for (int i = 0; i < this.provinces.length; i++) {
            provinceList.add(provinces[i]);
        }
        return provinceList;
    }

    /**
     * Same as getProvinceNames for one row of cities; index must be a valid row of the current
     * cities array.
     */
    public List<String> getCityNames(int index) {
        cityList.clear();
        for (int i = 0; i < this.cities[index].length; i++) {
            cityList.add(cities[index][i]);
        }
        return cityList;
    }

    /**
     * Builds the city spinner adapter for the row at provinceIndex, so provinceIndex must be set
     * first.
     */
    public ArrayAdapter<String> createCityAdapter() {
        ArrayAdapter<String> cityListAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, getCityNames(provinceIndex));
        return cityListAdapter;
    }

    /**
     * Built-in fallback lists: 31 provinces with no nationwide row, unlike the server lists, which
     * gain a row 0 for the whole country and its regions. They are also reapplied when the cached
     * copy fails to parse.
     */
    private void initLocalData(){
        this.provinces = new String[]{
                "北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "上海", "江苏", "浙江",
                "安徽", "福建", "江西", "河南", "山东", "湖北", "湖南", "广东", "广西", "海南", "四川",
                "贵州", "云南", "重庆", "西藏", "陕西", "甘肃", "宁夏", "青海", "新疆"
        };
        // Row i lists the cities of provinces[i], so the rows must follow the province order.
        this.cities = new String[][]{
                {"北京市"}, {"天津市"}, {"石家庄", "张家口", "秦皇岛","承德","沧州"},
                {"太原", "临汾","大同", "长治","吕梁"},
                {"呼和浩特", "赤峰", "海拉尔", "鄂尔多斯", "通辽","临河","霍林郭勒","满洲里"},
                {"沈阳", "营口", "大连","朝阳"}, {"长春", "白城", "白山", "辽源", "延吉"},
                {"哈尔滨", "齐齐哈尔", "牡丹江", "佳木斯", "加格达奇", "建三江", "伊春", "黑河", "九三"},
                {"南汇","青浦"},
                {"南京","南通","盐城","徐州","连云港","常州","泰州","淮安"},
                {"宁波", "温州", "舟山", "金华", "杭州","衢州","台州","湖州"},
                {"合肥", "马鞍山", "阜阳","蚌埠","安庆","黄山","铜陵"},
                {"福州", "厦门", "龙岩", "建阳","三明","泉州"},
                {"南昌", "吉安", "赣州", "九江", "上饶", "宜春","抚州","景德镇"},
                {"三门峡", "濮阳", "郑州", "驻马店", "南阳","商丘","洛阳"},
                {"济南", "烟台", "临沂", "滨州", "青岛", "泰山","荣成","潍坊"},
                {"武汉", "宜昌", "恩施", "十堰", "荆州", "随州","神农架","襄阳"},
                {"长沙", "常德", "怀化", "永州", "岳阳", "邵阳","彬州"},
                {"广州", "韶关", "梅州", "阳江", "汕头", "深圳","湛江","河源","汕尾","肇庆","连州"},
                {"桂林", "柳州", "南宁", "百色", "河池", "北海","梧州","玉林","防城港"},
                {"海口", "三亚", "西沙"},
                {"成都", "宜宾", "绵阳", "南充", "西昌", "广元", "达州", "乐山"},
                {"贵阳", "遵义", "都匀", "兴义", "毕节", "黔东南","铜仁"},
                {"昆明", "德宏", "昭通", "文山", "思茅", "丽江", "大理"},
                {"重庆市", "万州", "黔江", "永川"},
                {"拉萨", "灵芝", "日喀则", "那曲"},
                {"西安", "榆林", "安康", "延安", "汉中", "宝鸡","商洛"},
                {"西峰", "兰州", "张掖", "天水", "嘉峪关", "甘南"},
                {"银川", "固原", "吴忠"}, {"西宁", "海北"},
                {"乌鲁木齐", "克拉玛依", "库尔勒", "阿克苏", "伊宁", "石河子", "喀什", "奎屯", "和田", "五家渠", "斯塔尔海", "图木舒克"}
        };
        // Codes sit in the same positions as the names in cities; the chosen one is saved as
        // ldCode.
        this.cityCodes = new String[][]{
                {"daxing"}, {"tianjin"}, {"shijiazhuang", "zhangjiakou", "qinhuangdao","chengde","stations-hebei/cangzhou"},
                {"taiyuan", "linfen","datong","stations-changzhi","lliang"},
                {"huhehaote", "chifeng", "hailaer", "eerduosi", "tongliao","stations-liank","huolingguole","manzhouli"},
                {"shenyang", "yingkou", "dalian","stations-chaoyang"}, {"changchun", "baicheng", "stations-beishan","stations-liaoyuan","stations-yanji"},
                {"haerbin", "qiqihaer", "mudanjiang", "jiamusi", "jiagedaqi","stations-heilongjiang/jiansanjing","stations-heilongjiang/yichuan","heihe","jiusan"},
                {"shanghai","qingpu"},
                {"nanjing", "nantong","station-yancheng","xuzhou","lianyungang","stations-changzhou","stations-jiangsu/taizhou","stations-jiangsu/huaian"},
                {"ningbo", "wenzhou", "zhoushan", "jinhua", "hangzhou","stations-quzhou","stations-zhejiang/taizhou","stations-zhejiang/huzhou"},
                {"hefei", "maanshan", "fuyang","stations-fengb","stations-anqing","stations-huangshan","stations-anhui/tongling"},
                {"fuzhou", "xiamen", "longyan", "jianyang","stations-fujian/sanming","stations-fujian/quanz"},
                {"nanchang", "jian", "ganzhou", "jiujiang", "stations-shangrao","stations-yichun","fuzhou","jingdezhen"},
                {"sanmenxia","puyang", "zhengzhou", "zhumadian", "nanyang","shangqiu","stations-henan/louyang"},
                {"jinan", "yantai", "linyi", "binzhou", "qingdao","taishan","rongc","weifang"}, {"wuhan", "yichang", "enshi", "shiyan","stations-jingzhou","stations-szhou","stations-hubei/shennongjia","stations-hubei/xiangy"},
                {"stations-hunan", "changde", "huaihua", "yongzhou","stations-yueyang","stations-shaoyang","stations-chenzhou"},
                {"guangzhou", "shaoguan", "meizhou", "yangjiang", "shantou","shenzhen","stations-zhjiang","stations-hyuan","stations-shanwei","stations-guangdong/zhaoqing","lianzhou"},
                {"guilin", "liuzhou", "nanning", "baise","stations-chih","stations-beihai","stations-wuzhou","stations-yul","fangchenggang"},
                {"stations-haikou", "stations-sanya", "stations-xisha"},
                {"stations-sichuan", "yibin", "mianyang", "nanchong", "xichang", "guangyuan","stations-dazhou","leshan"},
                {"guiyang", "zunyi", "duyun", "xingyi", "bijie","stations-guizhou/qindongnan","stations-guizhou/tongren"},
                {"kunming", "dehong", "shaotong", "wenshan", "simao", "lijiang","stations-yunnan/dali"},
                {"stations-chongqing", "stations-wanzhou", "stations-qinjiang","chongqing/yongchuan"},
                {"lasa", "linzhi", "stations-rigeze","stations-xizang/naqu"}, {"xian", "yulin", "ankang", "yanan", "hanzhong", "stations-baoji","shangluo"},
                {"xifeng", "lanzhou", "zhangye", "tianshui","stations-jiayuguan","gannan"}, {"yinchuan", "guyuan","wuzhong"},
                {"stations-qinghai", "stations-haibei"},
                {"stations-xinjiang", "kelamayi", "kuerle", "akesu", "yining", "shihezi", "kashi","stations-kuitunshi","stations-xinjiang/hetian","stations-xinjiang/wujiaqu","sitaerhai","tumushuke"}
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ld_city);
        initLocalData();
        configPrefs = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        dzPrefs = getSharedPreferences("JM_DZLD", Context.MODE_PRIVATE);
        submitButton = findViewById(R.id.dzld_buttonSubmit);
        provinceSpinner = findViewById(R.id.dzld_provinces);
        citySpinner = findViewById(R.id.dzld_city);
        // A missing key gives version 0 and no cached data, so any positive remote version
        // triggers a download.
        localDz = dzPrefs.getInt("dz", 0);
        cachedDzData = dzPrefs.getString("dz_data", null);
        // The cached JSON carries three parallel arrays: provinceName, cityName with one array of
        // names per province, and cityCode with the matching codes.
        if (cachedDzData != null) {
            try {
                JSONObject localJson = new JSONObject(cachedDzData);
                JSONArray localProvinceArr = localJson.getJSONArray("provinceName");
                JSONArray localCityArr = localJson.getJSONArray("cityName");
                JSONArray localCodeArr = localJson.getJSONArray("cityCode");
                // Each array is replaced only if its JSON array holds entries, and it gets a
                // leading nationwide row. Server row i therefore becomes row i + 1 and lines up
                // with the added row 0 in cities and cityCodes.
                if (localProvinceArr.length() > 0) {
                    provinces = new String[localProvinceArr.length() + 1];
                    provinces[0] = "全国";
                    for (int i = 0; i < localProvinceArr.length(); i++) {
                        provinces[i + 1] = localProvinceArr.getString(i);
                    }
                }
                if (localCityArr.length() > 0) {
                    cities = new String[localCityArr.length() + 1][];
                    // Row 0 holds the nationwide entry and seven regions; the type check at submit
                    // treats these names as area maps.
                    cities[0] = new String[8];
                    cities[0][0] = "全国";
                    cities[0][1] = "东北";
                    cities[0][2] = "华北";
                    cities[0][3] = "华南";
                    cities[0][4] = "华中";
                    cities[0][5] = "华东";
                    cities[0][6] = "西北";
                    cities[0][7] = "西南";
                    for (int i = 0; i < localCityArr.length(); i++) {
                        JSONArray cityArr = localCityArr.getJSONArray(i);
                        cities[i + 1] = new String[cityArr.length()];
                        for (int j = 0; j < cityArr.length(); j++) {
                            cities[i + 1][j] = cityArr.getString(j);
                        }
                    }
                }
                if (localCodeArr.length() > 0) {
                    cityCodes = new String[localCodeArr.length() + 1][];
                    // Region codes follow the same order as the names in cities[0].
                    cityCodes[0] = new String[8];
                    cityCodes[0][0] = "china";
                    cityCodes[0][1] = "dongbei";
                    cityCodes[0][2] = "huabei";
                    cityCodes[0][3] = "huanan";
                    cityCodes[0][4] = "huazhong";
                    cityCodes[0][5] = "huadong";
                    cityCodes[0][6] = "xibei";
                    cityCodes[0][7] = "xinan";
                    for (int i = 0; i < localCodeArr.length(); i++) {
                        JSONArray codeArr = localCodeArr.getJSONArray(i);
                        cityCodes[i + 1] = new String[codeArr.length()];
                        for (int j = 0; j < codeArr.length(); j++) {
                            cityCodes[i + 1][j] = codeArr.getString(j);
                        }
                    }
                }
            } catch (Exception localEx) {
                // Restores all three built-in arrays, since a parse failure part way through may
                // have replaced only some of them.
                initLocalData();
                localEx.printStackTrace();
            }
        }
        // The city spinner gets its adapter from the province listener once a province is
        // selected, not here.
        ArrayAdapter provinceListAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, getProvinceNames());
        provinceSpinner.setAdapter(provinceListAdapter);
        provinceSpinner.setOnItemSelectedListener(new ProvinceSelectedListener());
        citySpinner.setOnItemSelectedListener(new CitySelectedListener());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitHandler.sendEmptyMessage(1);
            }
        });
        // Background refresh; the screen works with the current lists while it runs.
        new ConfigFetchThread().start();
    }

    /**
     * This handler is created in a field initializer, so it is bound to the thread that builds the
     * activity.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Indexes come from the spinners; cities and cityCodes are indexed by the same pair,
            // so the saved code matches the shown name.
            cityName = cities[provinceIndex][cityIndex];
            cityCode = cityCodes[provinceIndex][cityIndex];
            // 0 for the national and regional maps, 1 for a single station
            int ldType = "全国东北华北华南华中华东西北西南".contains(cityName) ? 0 : 1;
            // Example: selecting 华北 gives ldType 0, while selecting 南京 gives 1, because that name
            // is not part of the region string.
            SharedPreferences.Editor configEditor = configPrefs.edit();
            configEditor.putInt("ldType", ldType);
            configEditor.putString("ldName", cityName);
            configEditor.putString("ldCode", cityCode);
            // commit writes before it returns, so a receiver of the broadcast reads the new values
            // from CONFIG.
            configEditor.commit();
            Intent intent = new Intent();
            intent.setAction("com.alritor.changeLd");
            sendBroadcast(intent);
            finish();
        }
    };

    /**
     * Downloads are parsed on a background thread; this handler applies the new province list on
     * the thread that owns the spinner.
     */
    private Handler provinceAdapterHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ArrayAdapter provinceListAdapter = new ArrayAdapter(DzldCityActivity.this, R.layout.simple_spinner_item, getProvinceNames());
            provinceSpinner.setAdapter(provinceListAdapter);
        }
    };

    /**
     * True only when an active network exists and reports itself available; both fetch threads
     * stop at once when this is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() != null) {
            return connectivity.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }

    /**
     * Decrypts the server list from the config reply, builds the signature and downloads the
     * province and city lists from the server at dataIndex, moving to the next server on failure.
     */
    class DataFetchThread extends Thread {
        @Override
        public void run() {
            if (!isNetworkAvailable()) return;
            String[] sDataArr = null;
            serverCount = 0;
            try {
                // If decryption, parsing word as a number or the modulo by sId throws, serverCount
                // stays 0 and the config is fetched again.
                String decrypted = CryptoUtil.decryptFromBase64(key, sData);
                // request signature derived from the server word and id
                sign = ((Long.parseLong(word) + 1992 - 3) * 17 / 8)%sId+"";
                sign=CryptoUtil.encryptToBase64(key.trim(), sign.trim());
                // Addresses are separated by "||"; a decrypted string with no separator, even a
                // single address, leaves serverCount at 0.
                if (decrypted.contains("||")) {
                    sDataArr = decrypted.split("\\|\\|");
                    serverCount = sDataArr.length;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (serverCount == 0) {
                new ConfigFetchThread().start();
            } else {
                if (dataIndex < serverCount) {
                    // The chosen base address gets client tags, the app version code, the list
                    // type and the encrypted signature appended.
                    String dzUrl = sDataArr[dataIndex] + "&from=jmtq_android&vercode=" + UpdateUtil.getVersionCode(DzldCityActivity.this) + "&from=jmtq_android&type=dzldlist&m=" + sign + "&sv=1.3";
                    NetworkRequest.request(dzUrl, key, word, new NetworkRequest.ResultCallback() {
                        @Override
                        public void onError(int errorCode) {
                            // failCount spans all servers and config refreshes. Example with
                            // serverCount 3: failures 1 and 2 move to the next server, failure 3
                            // refetches the config, failures 4 to 6 move on again, and from
                            // failure 7 (more than 2 × 3) nothing more is tried.
                            failCount += 1;
                            if (failCount > serverCount * 2)
                                return;
                            if (failCount == serverCount) {
                                new ConfigFetchThread().start();
                            } else {
                                // Moves to the next server with wrap-around: index 2 of 3 becomes
                                // (2 + 1 + 3) % 3 = 0. The new index is saved before the retry
                                // thread starts.
                                dataIndex = (dataIndex + 1 + serverCount) % serverCount;
                                SharedPreferences.Editor configEditor = configPrefs.edit();
                                configEditor.putInt("data_index", dataIndex);
                                configEditor.commit();
                                new DataFetchThread().start();
                            }
                        }

                        @Override
                        public void onResult(String dzData) {
                            try {
                                JSONObject localJson = new JSONObject(dzData);
                                JSONArray localProvinceArr = localJson.getJSONArray("provinceName");
                                JSONArray localCityArr = localJson.getJSONArray("cityName");
                                JSONArray localCodeArr = localJson.getJSONArray("cityCode");
                                // Same parsing as in onCreate, applied to the fresh download; a
                                // missing key throws and counts as a failure below.
                                if (localProvinceArr.length() > 0) {
                                    provinces = new String[localProvinceArr.length() + 1];
                                    provinces[0] = "全国";
                                    for (int i = 0; i < localProvinceArr.length(); i++) {
                                        provinces[i + 1] = localProvinceArr.getString(i);
                                    }
                                }
                                if (localCityArr.length() > 0) {
                                    cities = new String[localCityArr.length() + 1][];
                                    cities[0] = new String[8];
                                    cities[0][0] = "全国";
                                    cities[0][1] = "东北";
                                    cities[0][2] = "华北";
                                    cities[0][3] = "华南";
                                    cities[0][4] = "华中";
                                    cities[0][5] = "华东";
                                    cities[0][6] = "西北";
                                    cities[0][7] = "西南";
                                    for (int i = 0; i < localCityArr.length(); i++) {
                                        JSONArray cityArr = localCityArr.getJSONArray(i);
                                        cities[i + 1] = new String[cityArr.length()];
                                        for (int j = 0; j < cityArr.length(); j++) {
                                            cities[i + 1][j] = cityArr.getString(j);
                                        }
                                    }
                                }
                                if (localCodeArr.length() > 0) {
                                    cityCodes = new String[localCodeArr.length() + 1][];
                                    cityCodes[0] = new String[8];
                                    cityCodes[0][0] = "china";
                                    cityCodes[0][1] = "dongbei";
                                    cityCodes[0][2] = "huabei";
                                    cityCodes[0][3] = "huanan";
                                    cityCodes[0][4] = "huazhong";
                                    cityCodes[0][5] = "huadong";
                                    cityCodes[0][6] = "xibei";
                                    cityCodes[0][7] = "xinan";
                                    for (int i = 0; i < localCodeArr.length(); i++) {
                                        JSONArray codeArr = localCodeArr.getJSONArray(i);
                                        cityCodes[i + 1] = new String[codeArr.length()];
                                        for (int j = 0; j < codeArr.length(); j++) {
                                            cityCodes[i + 1][j] = codeArr.getString(j);
                                        }
                                    }
                                }
                                // The raw response is stored with the remote version only once it
                                // has parsed, so a broken one is fetched again on the next start.
                                SharedPreferences.Editor dzEditor = dzPrefs.edit();
                                dzEditor.putInt("dz", remoteDz);
                                dzEditor.putString("dz_data", dzData);
                                dzEditor.apply();
                                // Rebuilds the province spinner on the handler's thread.
                                provinceAdapterHandler.sendEmptyMessage(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Unparsable data is handled exactly like a network error, so the
                                // next server is tried.
                                failCount += 1;
                                if (failCount > serverCount * 2)
                                    return;
                                if (failCount == serverCount) {
                                    new ConfigFetchThread().start();
                                } else {
                                    dataIndex = (dataIndex + 1 + serverCount) % serverCount;
                                    SharedPreferences.Editor configEditor = configPrefs.edit();
                                    configEditor.putInt("data_index", dataIndex);
                                    configEditor.commit();
                                    new DataFetchThread().start();
                                }
                            }
                        }
                    });
                } else {
                    // When the index is past the end of the list, it resets to the first server,
                    // saves that and fetches the config again.
                    dataIndex = 0;
                    SharedPreferences.Editor configEditor = configPrefs.edit();
                    configEditor.putInt("data_index", dataIndex);
                    configEditor.commit();
                    new ConfigFetchThread().start();
                }
            }
        }
    }

    /**
     * Asks the current config server for the list version and, when that is newer than the cached
     * one, for the encrypted server list and keys, then starts DataFetchThread.
     */
    class ConfigFetchThread extends Thread {
        @Override
        public void run() {
            if (!isNetworkAvailable()) return;
            NetworkRequest.request(currentUrl + "&sv=1.3", key, word, new NetworkRequest.ResultCallback() {
                @Override
                public void onError(int errorCode) {
                    // Switches between two servers, 0 and 1, and retries at once. Once both have
                    // failed in a row, the cached or built-in lists stay.
                    serverIndex = (++serverIndex) % 2;
                    currentUrl = UrlBuilder.getConfigValue(serverIndex);
                    if (++configFailCount >= 2) return;
                    new ConfigFetchThread().start();
                }

                @Override
                public void onResult(String configJson) {
                    try {
                        JSONObject localJson = new JSONObject(configJson);
                        // Stops here when the cached list is as new as the server's, so no
                        // download happens and configFailCount keeps its value.
                        remoteDz = localJson.getInt("dz");
                        if (localDz >= remoteDz)
                            return;
                        sId = localJson.getInt("s_id");
                        sData = localJson.getString("s_data");
                        key = localJson.getString("key");
                        word = localJson.getString("word");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that misses a field counts as a failed request.
                        onError(0);
                        return;
                    }
                    // Reached only with a newer version: config failures are reset and the list is
                    // downloaded starting from the first server.
                    configFailCount = 0;
                    dataIndex = 0;
                    // Persists the config values under CONFIG; an empty s_data keeps any stored
                    // jmtq_data.
                    SharedPreferences.Editor configEditor = configPrefs.edit();
                    configEditor.putInt("jmtq_id", sId);
                    if (!sData.equals("")) {
                        configEditor.putString("jmtq_data", sData);
                    }
                    configEditor.putString("jmkey", key);
                    configEditor.putString("jmword", word);
                    configEditor.putInt("data_index", dataIndex);
                    configEditor.commit();
                    new DataFetchThread().start();
                }
            });
        }
    }

    /**
     * Choosing a province records its index and rebuilds the city spinner from that province's
     * row.
     */
    class ProvinceSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            provinceIndex = position;
            citySpinner.setAdapter(createCityAdapter());
        }
    }

    /**
     * Records the city position for the submit handler.
     */
    class CitySelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            cityIndex = position;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the page's pause and resume to the statistics service.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
