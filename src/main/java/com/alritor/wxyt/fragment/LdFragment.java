/*
 * Shows a weather radar picture, or an animated series of radar frames, and lets the user play,
 * save, share, export and view them. An ImageFetchThread decrypts the cached server list, builds a
 * signed request and calls the current server. On failure it rotates servers or starts a
 * ConfigFetchThread, which stores fresh config in prefs and starts a new ImageFetchThread. A good
 * reply sends message 1 to imageHandler, and loadNextImage then downloads the queued URLs one by
 * one with a watermark added. It ends by showing one bitmap (message 3) or starting slideRunnable,
 * which posts message 2 every 500 ms. The lists bitmaps, titles and loadUrls, the flags loading,
 * loadFinished, playing and slideshowStarted, and the static currentBitmap are shared by the
 * threads, the handlers and the click actions.
 */
package com.alritor.wxyt.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.activity.DzldCityActivity;
import com.alritor.wxyt.activity.HengPingActivity;
import com.alritor.wxyt.activity.MainActivity;
import com.alritor.wxyt.activity.PermissionActivity;
import com.alritor.wxyt.activity.ShowPicActivity;
import com.alritor.wxyt.activity.WebActivity;
import com.alritor.wxyt.base.BaseFragment;
import com.alritor.wxyt.dialog.MediaExportDialog;
import com.alritor.wxyt.share.ShareHelper;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.AssetUtils;
import com.alritor.wxyt.util.BlurUtil;
import com.alritor.wxyt.util.CryptoUtil;
import com.alritor.wxyt.util.ImageUtil;
import com.alritor.wxyt.util.NetworkRequest;
import com.alritor.wxyt.util.UpdateUtil;
import com.alritor.wxyt.util.UrlBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Sent with the storage permission request and checked in onRequestPermissionsResult, so a
     * grant for this request resumes saveImage.
     */
    private final int permissionRequestCode = 170628;

    @BindView(R.id.refresh)
    ImageView refreshView;
    @BindView(R.id.control)
    ImageView controlView;
    @BindView(R.id.save)
    ImageView saveView;
    @BindView(R.id.bg)
    ImageView bgView;
    @BindView(R.id.bottomLayout)
    FrameLayout bottomLayout;
    @BindView(R.id.iv)
    ImageView imgView;
    @BindView(R.id.full)
    ImageView fullScreenView;
    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.fbt)
    TextView fbtView;
    @BindView(R.id.jm)
    ImageView jmView;
    @BindView(R.id.gif)
    ImageView gifView;

    /**
     * Placeholder shown while a load runs and source of the blurred backdrop. It is decoded from
     * bg.jpg in the files directory when bg_n is above -1, and from the loading drawable
     * otherwise.
     */
    private Bitmap backgroundBitmap;
    /**
     * Encrypted server list, restored from prefs key jmtq_data or taken from a config reply.
     * Decrypting it with jmKey gives entries separated by "||".
     */
    private String jmtqData = "";
    /**
     * Index of the server entry used for the next image request. It is saved as data_index, moves
     * to the next entry after a failure, and returns to 0 after a new config or when it is out of
     * range.
     */
    private int dataIndex = 0;
    private String jmKey = "";
    private String jmWord = "";
    /**
     * Built fresh by each ImageFetchThread from jmWord and jmtqId, then encrypted with jmKey and
     * sent as the m parameter.
     */
    private String sign = "";
    /**
     * Number of server entries after splitting. Zero means there is no usable list, and a config
     * fetch starts.
     */
    private int serverCount;
    private int jmtqId;

    /**
     * Counts config failures without reset. Its value mod 2 picks one of two config URLs, so the
     * servers alternate.
     */
    private int urlIndex = 0;
    /**
     * Failed config requests in a row. At 2 both config servers have failed, and the load gives up.
     */
    private int configErrorCount = 0;
    /**
     * The pictype value of the image request. It carries its own extra parameter: city for ldType
     * 1, place for any other type.
     */
    private String requestParam;
    private String configUrl = UrlBuilder.getConfigValue(urlIndex);
    private String currentUrl = "";

    /**
     * True when the last reply's jmtq2 array had more than one entry. Only then can togglePlay
     * start a slideshow.
     */
    private boolean hasMultiple;
    /**
     * True once the full frame list has been queued since the last refresh or area change. While
     * true, togglePlay only resumes slideRunnable and does not download again.
     */
    private boolean slideshowStarted;
    /**
     * picUrls holds every frame URL from the last multi-frame reply. loadUrls is the queue that
     * loadNextImage works through: either the single latest picture or a copy of picUrls.
     */
    private List<String> picUrls, loadUrls;
    /**
     * External storage folder. saveImage writes into its images subfolder.
     */
    private static final String imageDir = Environment.getExternalStorageDirectory() + "/JmWxyt";

    /**
     * Failed image requests since the last good reply. It is set to 0 once a reply parses far
     * enough to start display.
     */
    private int retryCount;
    private String timeText = "";
    private String currentPicUrl;
    /**
     * When true, the reply's picBig field is read in place of pic.
     */
    private boolean useBigPic;
    private String titleText = "";
    /**
     * Captions that run parallel to bitmaps: titles[i] is shown with bitmaps[i] in fbtView.
     */
    private List<String> titles;
    private KProgressHUD progressDialog;
    /**
     * Time strings that run parallel to picUrls. togglePlay copies them into titles.
     */
    private List<String> picTimes;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private SharedPreferences prefs;
    private int ldType;
    /**
     * Used in place of any pic or picBig field that is null in a reply.
     */
    private String defaultPicUrl = "https://weather.example/server/img/nodata.jpg";
    /**
     * Share of the progress bar given to each URL, set to 1.0 / loadUrls.size(). With 4 URLs it is
     * 0.25.
     */
    private double progressStep;
    /**
     * Drawn over every downloaded image by the displayOptions pre-processor.
     */
    private Bitmap watermark;
    /**
     * True while the slideshow runs. Saving, the full-size viewer and the landscape view are
     * refused while it is true.
     */
    private boolean playing;
    /**
     * saveImage accepts only when loading is false and this is true. togglePlay clears it when
     * playback starts and sets it when playback pauses.
     */
    private boolean loadFinished;
    /**
     * Starts true, so saving is refused until the first load has finished.
     */
    private boolean loading = true;

    /**
     * Runs when the radar area changes (action com.alritor.changeLd). It rebuilds the request from
     * ldCode, ldType and ldName in prefs, stops playback, resets the view to the placeholder, and
     * starts a fresh fetch.
     */
    private BroadcastReceiver changeLdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ldCode = prefs.getString("ldCode", "china");
            String ldName = prefs.getString("ldName", "全国");
            ldType = prefs.getInt("ldType", 0);
            if (ldType == 1) {
                requestParam = "dzld&city=" + ldCode;
                titleText = ldName + "单站雷达";
            } else {
                requestParam = "ldpt&place=" + ldCode;
                titleText = ldName + "雷达拼图";
            }
            titleView.setText(titleText);
            loading = true;
            loadFinished = false;
            slideshowStarted = false;
            if (playing) {
                controlView.setImageResource(R.drawable.btn_play);
                slideHandler.removeCallbacks(slideRunnable);
                playing = false;
            }
            fbtView.setText("晴川网出品");
            imgView.setImageBitmap(backgroundBitmap);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            controlView.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.VISIBLE);
            if (progressDialog != null) {
                progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                progressDialog.setProgress(0);
                progressDialog.setLabel("正在加载...");
                progressDialog.show();
            }
            new ImageFetchThread().start();
        }
    };
    /**
     * The frame now on screen. It is handed to ShowPicActivity and HengPingActivity through their
     * static fields and used by save and share. Each ImageFetchThread recycles it and sets it to
     * null before fetching.
     */
    public static Bitmap currentBitmap;
    /**
     * Bitmaps decoded by loadNextImage, in the order of loadUrls.
     */
    private List<Bitmap> bitmaps;
    /**
     * Position in loadUrls of the download now running. It also sets the progress math.
     */
    private int loadIndex;
    /**
     * Built with no looper argument, so it runs on the thread that constructs the fragment. The
     * fetch threads and loadNextImage send messages here to change views.
     */
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Case 3 has no break, so it continues into default.
            switch (msg.what) {
                // A new reply arrived. The queue is reset to hold only the latest picture, so the
                // first thing shown is one frame even when a series exists.
                case 1:
                    if (hasMultiple) {
                        playing = false;
                        controlView.setImageResource(R.drawable.btn_play);
                        controlView.setVisibility(View.VISIBLE);
                        gifView.setVisibility(View.VISIBLE);
                    } else {
                        controlView.setVisibility(View.GONE);
                        gifView.setVisibility(View.GONE);
                    }
                    loadIndex = 0;
                    bitmaps.clear();
                    loadUrls.clear();
                    titles.clear();
                    loadUrls.add(currentPicUrl);
                    titles.add(timeText);
                    // With one URL queued, the step is 1.0, so one finished download fills the
                    // bar.
                    progressStep = 1.0 / loadUrls.size();
                    progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    progressDialog.setLabel("正在加载...");
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    loadNextImage();
                    break;
                // One slideshow tick. With 3 bitmaps the ticks show frames 0, 1, 2, then wrap back
                // to 0. An empty list shows nothing.
                case 2:
                    if (bitmaps.size() > 0 && displayIndex < bitmaps.size()) {
                        currentBitmap = bitmaps.get(displayIndex);
                        imgView.setImageBitmap(currentBitmap);
                        fbtView.setText(displayIndex < titles.size() ? titles.get(displayIndex) : "");
                        displayIndex++;
                        if (displayIndex >= bitmaps.size()) {
                            displayIndex = 0;
                        }
                    }
                    break;
                // Single-frame result: the first bitmap is shown whole with FIT_CENTER, in place
                // of the CENTER_CROP used for the placeholder.
                case 3:
                    if (bitmaps.size() > 0) {
                        currentBitmap = bitmaps.get(0);
                        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgView.setImageBitmap(currentBitmap);
                        fbtView.setText(titles.size() > 0 ? titles.get(0) : "");
                    }
                default:
                    break;
            }
        }

    };
    /**
     * Loads loadUrls one at a time, in order, by recursing from each callback. A failed URL ends
     * the load with the server error. When the index passes the end, loading is marked finished
     * and display begins.
     */
    private void loadNextImage() {
        // The index check ends the recursion. Each completed download raises loadIndex and calls
        // back in here.
        if (loadIndex < loadUrls.size()) {
            imageLoader.loadImage(loadUrls.get(loadIndex), null, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // The chain stops here. loadIndex does not advance and loading stays true, so
                    // saving stays refused until a later load finishes.
                    progressDialog.dismiss();
                    showToastOnUiThread(getString(R.string.server_error));
                }

                @Override
                public void onLoadingComplete(String s, View view,Bitmap bitmap) {
                    // After download k, progress is step × (k+1). With 4 URLs, finishing the third
                    // (loadIndex 2) gives 0.75, shown as 75.
                    double f = progressStep * (loadIndex + 1);
                    progressDialog.setProgress((int) (f * 100));
                    bitmaps.add(bitmap);
                    loadIndex++;
                    loadNextImage();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Finished downloads plus the share of the current one. With 4 URLs, loadIndex
                    // 1 and half the bytes read: 0.25 + 0.125 = 0.375, shown as 37.
                    double f = progressStep * loadIndex + progressStep * current / total;
                    progressDialog.setProgress((int) (f * 100));
                }
            });
        } else {
            loading = false;
            loadFinished = true;
            progressDialog.setProgress(100);
            progressDialog.dismiss();
            // Playback always starts from the first frame of a new load.
            displayIndex = 0;
            // One bitmap needs no timer. Any other count starts slideRunnable at once. If the
            // queue was empty, the timer runs but case 2 has nothing to show.
            if (bitmaps.size() == 1) {
                currentBitmap = bitmaps.get(0);
                playing = false;
                imageHandler.sendEmptyMessage(3);
            } else {
                slideHandler.postDelayed(slideRunnable , 0);
            }
        }
    }

    /**
     * Next frame for the case 2 tick. Resets to 0 at the end of each load and when it passes the
     * last bitmap.
     */
    private int displayIndex = 0;
    /**
     * Carries the repeating slideRunnable. Refresh, area change and pause remove it with
     * removeCallbacks.
     */
    Handler slideHandler = new Handler();
    Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            // show the next frame and reschedule every 500 ms
            synchronized (this) {
                imageHandler.sendEmptyMessage(2);
                slideHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Built in initViews: memory and disk caching, an Accept-Encoding header for the downloader,
     * and a pre-processor that overlays the watermark on each image.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Fetches the encrypted server list, key and word, stores them in prefs with data_index reset
     * to 0, then retries the image fetch. If the request fails, or its reply lacks a field, it
     * swaps to the other config server and tries again; once both have failed it gives up.
     */
    class ConfigFetchThread extends Thread {

        @Override
        public void run() {
            if (isNetworkAvailable()) {
                // The config request carries only the app version code and the fixed sv value.
                Map<String, Object> params = new HashMap<>();
                params.put("vercode", UpdateUtil.getVersionCode(getActivity()));
                params.put("sv", "1.3");
                NetworkRequest.request(UrlBuilder.buildUrl(configUrl, params), "", "", new NetworkRequest.ResultCallback() {
                    @Override
                    public void onError(int errorCode) {
                        // Alternates config servers. With urlIndex at 0, the first failure moves
                        // to server 1 and the next one back to 0.
                        configUrl = UrlBuilder.getConfigValue((++urlIndex) % 2);
                        // Both config servers failed: give up with the server error.
                        if (++configErrorCount >= 2) {
                            configErrorCount = 0;
                            showToastOnUiThread(getString(R.string.server_error));
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }
                        // Each retry runs on a new thread against the other config URL.
                        new ConfigFetchThread().start();
                    }

                    @Override
                    public void onResult(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing field throws JSONException, which is handled like a
                            // network error through onError(0) and counts toward the two-failure
                            // limit.
                            jmtqId = object.getInt("s_id");
                            jmtqData = object.getString("s_data");
                            jmKey = object.getString("key");
                            jmWord = object.getString("word");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onError(0);
                            return;
                        }
                        // A complete reply clears the failure count, so a later load again gets
                        // two tries.
                        configErrorCount = 0;

                        dataIndex = 0;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("jmtq_id", jmtqId);
                        // An empty s_data leaves the stored list in prefs unchanged, while memory
                        // still holds the empty value.
                        if (!jmtqData.equals("")) {
                            editor.putString("jmtq_data", jmtqData);
                        }
                        editor.putString("jmkey", jmKey);
                        editor.putString("jmword", jmWord);
                        editor.putInt("data_index", dataIndex);
                        // commit writes at once, so the new values are in prefs before the image
                        // fetch below starts.
                        editor.commit();
                        new ImageFetchThread().start();
                    }
                });
            } else {
                showToastOnUiThread(getString(R.string.net_error));
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

    }

    /**
     * Runs one image request on a background thread. It picks the server entry at dataIndex,
     * starts display or the next retry from the callbacks, and may also refresh the cached
     * background picture.
     */
    class ImageFetchThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // Frees the previously shown frame before a new load. The recycle is wrapped in
                // try so a failure here cannot block the fetch.
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    currentBitmap.recycle();
                    System.gc();
                    currentBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNetworkAvailable()) {
                serverCount = 0;
                String[] dataArray = null;
                try {
                    // Any exception in decryption or sign building, such as jmtqId being 0 in the
                    // modulo, leaves serverCount at 0 and leads to a config fetch.
                    String decryptedString = CryptoUtil.decryptFromBase64(jmKey, jmtqData);
                    // Integer arithmetic on the stored word. For jmWord "100" and jmtqId 7: (100 +
                    // 1989) × 17 = 35513, / 8 = 4439, % 7 = 1, so sign is "1" before encryption.
                    sign = (Long.parseLong(jmWord) + 1992 - 3) * 17 / 8 % jmtqId + "";
                    sign = CryptoUtil.encryptToBase64(jmKey.trim(), sign.trim());
                    // Text without "||" is treated as no list, so a single entry with no separator
                    // also leads to a config fetch.
                    if (decryptedString.contains("||")) {
                        dataArray = decryptedString.split("\\|\\|");
                        serverCount = dataArray.length;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (serverCount == 0) {
                    new ConfigFetchThread().start();
                } else {
                    // A stored index can be too large for a shorter new list. That case resets it
                    // to 0 and fetches config.
                    if (dataIndex < serverCount) {
                        // The server entry is used as a prefix, and the parameters are appended
                        // starting with "&", so each entry must end inside a query string.
                        currentUrl = dataArray[dataIndex] + "&vercode=" + UpdateUtil.getVersionCode(getActivity()) + "&from=wxyt_android&type=weatherpic&pictype" +
                                "=" + requestParam + "&m=" + sign + "&sv=1.3";
                        NetworkRequest.request(currentUrl, jmKey, jmWord, new NetworkRequest.ResultCallback() {
                            @Override
                            public void onError(int errorCode) {
                                // retryCount counts failures since a good reply. When it reaches
                                // serverCount, config is refetched. Above twice serverCount the
                                // load gives up with an error toast. For example, with 3 servers,
                                // failures 1 and 2 rotate servers, failure 3 refetches config,
                                // failures 4 to 6 rotate again, and failure 7 stops.
                                if (++retryCount > serverCount * 2) {
                                    showToastOnUiThread(getString(R.string.server_error));
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    if (retryCount == serverCount) {
                                        new ConfigFetchThread().start();
                                    } else {
                                        // Moves to the next entry and wraps. With 3 servers, index
                                        // 2 becomes 0.
                                        dataIndex = (dataIndex + 1 + serverCount) % serverCount;
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("data_index", dataIndex);
                                        editor.commit();
                                        new ImageFetchThread().start();
                                    }
                                }
                            }

                            @Override
                            public void onResult(String response) {
                                try {
                                    JSONObject rootObject = new JSONObject(response);
                                    // Both jmtq1 and jmtq2 are required. If either is missing, the
                                    // catch below counts the reply as a failed retry.
                                    JSONObject timeObject = rootObject.getJSONObject("jmtq1");
                                    JSONArray picArray = rootObject.getJSONArray("jmtq2");
                                    timeText = timeObject.isNull("time") ? "" : timeObject.getString("time");
                                    // useBigPic chooses between picBig and pic. A null value in
                                    // the chosen field falls back to defaultPicUrl.
                                    currentPicUrl = useBigPic ? timeObject.isNull("picBig") ? defaultPicUrl : timeObject.getString("picBig") : timeObject.isNull("pic") ? defaultPicUrl : timeObject.getString("pic");
                                    // Only a multi-entry array refills picUrls and picTimes. A
                                    // single-entry reply leaves the lists from an earlier reply in
                                    // place.
                                    if (picArray.length() > 1) {
                                        hasMultiple = true;
                                        picUrls.clear();
                                        picTimes.clear();
                                        for (int i = 0; i < picArray.length(); i++) {
                                            JSONObject obj = picArray.getJSONObject(i);
                                            picUrls.add(obj.isNull("pic") ? defaultPicUrl : obj.getString("pic"));
                                            picTimes.add(obj.isNull("time") ? "" : obj.getString("time"));
                                        }
                                    } else {
                                        hasMultiple = false;
                                    }
                                    // The display starts before the optional background block. A
                                    // return or exception after this point does not stop the load,
                                    // although an exception still counts as a retry. A missing or
                                    // malformed n or u counts as no background.
                                    retryCount = 0;
                                    // Display starts now, on the handler's thread, while this
                                    // callback goes on to check the background.
                                    imageHandler.sendEmptyMessage(1);
                                    // With no bg object, the cached background is left as it is.
                                    if (rootObject.isNull("bg") || rootObject.get("bg") == JSONObject.NULL)
                                        return;
                                    JSONObject bgObject = rootObject.getJSONObject("bg");
                                    // A background downloads only when its id is higher than the
                                    // stored bg_n. With 3 stored, n 3 is skipped and n 4 is
                                    // fetched.
                                    final int bgId = bgObject.optInt("n", -1);
                                    if (bgId > -1) {
                                        if (bgId <= prefs.getInt("bg_n", -1)) {
                                            return;
                                        } else {
                                            String bgUrl = bgObject.optString("u");
                                            // An empty URL resets bg_n to -1, so the next
                                            // initViews falls back to the loading drawable.
                                            if (bgUrl == null || "".equals(bgUrl)) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putInt("bg_n", -1);
                                                editor.commit();
                                                return;
                                            } else {
                                                imageLoader.loadImage(bgUrl, new SimpleImageLoadingListener() {
                                                    @Override
                                                    public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage) {
                                                        try {
                                                            // The file is written first and bg_n is stored only
                                                            // after a good write. The new picture is first used
                                                            // by the next initViews, and the current
                                                            // backgroundBitmap is not changed.
                                                            File file = new File(getActivity().getFilesDir() + "/bg.jpg");
                                                            FileOutputStream fos = new FileOutputStream(file);
                                                            if (fos != null) {
                                                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                                fos.close();
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                editor.putInt("bg_n", bgId);
                                                                editor.commit();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // A missing or negative id clears the stored background
                                        // choice.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("bg_n", -1);
                                        editor.commit();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (++retryCount > serverCount * 2) {
                                        showToastOnUiThread(getString(R.string.server_error));
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    } else {
                                        if (retryCount == serverCount) {
                                            new ConfigFetchThread().start();
                                        } else {
                                            dataIndex = (dataIndex + 1 + serverCount) % serverCount;
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putInt("data_index", dataIndex);
                                            editor.commit();
                                            new ImageFetchThread().start();
                                        }
                                    }
                                }
                            }

                        });
                    } else {
                        dataIndex = 0;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("data_index", dataIndex);
                        editor.commit();
                        new ConfigFetchThread().start();
                    }
                }
            } else {
                // Without a network the request is skipped and the user is told, with no retry.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showToastOnUiThread(getString(R.string.net_error));
            }
        }
    }

    /**
     * Reads the active network through the host activity, so it needs the fragment to be attached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ld;
    }

    @Override
    protected void initViews() {

        // The same CONFIG prefs are read by onTqClick and written by both fetch threads.
        prefs = getActivity().getSharedPreferences("CONFIG" , Context.MODE_PRIVATE);

        // The cached config lets the first fetch go straight to an image server and skip the
        // config request.
        jmtqData = prefs.getString("jmtq_data" , "");
        dataIndex = prefs.getInt("data_index" , 0);
        jmtqId = prefs.getInt("jmtq_id" , 0);
        jmKey = prefs.getString("jmkey" , "");
        jmWord = prefs.getString("jmword" , "");

        jmView.setOnClickListener(this);
        imgView.setOnClickListener(this);
        refreshView.setOnClickListener(this);
        controlView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        fullScreenView.setOnClickListener(this);
        if (!imageLoader.isInited()) {
            imageLoader.init(AppConfig.getImageLoaderConfig(getActivity()));
        }
        // A stored bg_n above -1 means bg.jpg was saved by an earlier background download.
        if (prefs.getInt("bg_n", -1) > -1) {
            try {
                backgroundBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir() + "/bg.jpg");
            } catch (Exception e) {
                e.printStackTrace();
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
            }
        } else {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
        }
        imgView.setImageBitmap(backgroundBitmap);

        // A copy of the placeholder is darkened with black at alpha 100 of 255, then blurred into
        // bgView. Older SDK levels skip this and leave bgView as it is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            //Blur
            Bitmap overlay = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);
            Paint paint = new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
            canvas.drawARGB(100, 0, 0, 0);
            bgView.setImageBitmap(BlurUtil.blurBitmap(getActivity(), overlay));
        }

        picUrls = new ArrayList<>();
        loadUrls = new ArrayList<>();
        bitmaps = new ArrayList<>();
        picTimes = new ArrayList<>();
        titles = new ArrayList<>();

        // Loaded once here. Every image that goes through displayOptions gets this overlay.
        watermark = AssetUtils.loadAssetBitmap(getActivity(), "jmtq.dat");

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "*");

        displayOptions = new DisplayImageOptions.Builder()
                .extraForDownloader(headers)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return ImageUtil.overlayBitmap(watermark, bitmap);
                    }
                })
                .build();

        // Same title and request setup as changeLdReceiver, here read from prefs at startup.
        String ldCode = prefs.getString("ldCode", "china");
        String ldName = prefs.getString("ldName", "全国");
        ldType = prefs.getInt("ldType", 0);
        if (ldType == 1) {
            requestParam = "dzld&city=" + ldCode;
            titleText = ldName + "单站雷达";
        } else {
            requestParam = "ldpt&place=" + ldCode;
            titleText = ldName + "雷达拼图";
        }
        titleView.setText(titleText);
        //加载气象图
        progressDialog = KProgressHUD.create(getActivity());
        progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressDialog.setLabel("正在努力加载中...");
        progressDialog.setCancellable(true);
        progressDialog.show();
        // The first fetch starts right after the HUD, before any banner setup.
        new ImageFetchThread().start();
        // The banner is added only for adType 1. Its listener callbacks are empty.
        if (AppConfig.adType == 1) {
            final UnifiedBannerView bannerView = new UnifiedBannerView(getActivity(), "YOUR_BANNER_POS_ID", new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {

                }

                @Override
                public void onADReceive() {

                }

                @Override
                public void onADExposure() {

                }

                @Override
                public void onADClosed() {

                }

                @Override
                public void onADClicked() {

                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADOpenOverlay() {

                }

                @Override
                public void onADCloseOverlay() {

                }
            });
            // Posted so the layout width is known. The height is width / 6.4: a width of 1080 px
            // gives 168.
            bottomLayout.post(new Runnable() {
                @Override
                public void run() {
                    int layoutWidth = bottomLayout.getWidth();
                    int adHeight = (int) (layoutWidth / 6.4f);
                    ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
                    params.height = adHeight;
                    bottomLayout.setLayoutParams(params);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeight);
                    layoutParams.gravity = Gravity.BOTTOM;
                    bannerView.setLayoutParams(layoutParams);
                    bottomLayout.addView(bannerView);
                    bannerView.loadAD();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered against the activity with each view and unregistered in onDestroyView, so each
        // pair stays balanced when the view is destroyed and created again.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alritor.changeLd");
        getActivity().registerReceiver(changeLdReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(changeLdReceiver);
    }

    @OnClick
    void onSettingClick() {
        // The message page URL carries the version code and the device SDK level.
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", AppConfig.baseUrl + "/app/message/?vercode=" + UpdateUtil.getVersionCode(getActivity())
                + "&sdk=" + Build.VERSION.SDK_INT + "&from=jmtq_android&type=ecszyb");
        startActivity(intent);
    }

    @OnClick
    void onShareClick() {
        doShare();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control:
                togglePlay();
                break;
            case R.id.jm:
                // Two-item menu: item 0 opens the permission check screen, and item 1 asks
                // MainActivity to show the about screen.
                AlertDialog menuDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("请选择功能")
                        .setItems(new String[]{"权限检测" , "关于"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(getActivity(), PermissionActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        ((MainActivity)getActivity()).openAbout();
                                        break;
                                }
                            }
                        })
                        .create();
                menuDialog.show();
                break;
            case R.id.refresh:
                // Same reset as an area change, except that the control and gif views keep their
                // visibility.
                loading = true;
                loadFinished = false;
                slideshowStarted = false;
                if (playing) {
                    controlView.setImageResource(R.drawable.btn_play);
                    slideHandler.removeCallbacks(slideRunnable);
                    playing = false;
                }
                fbtView.setText("晴川网出品");
                imgView.setImageBitmap(backgroundBitmap);
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (progressDialog != null) {
                    progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    progressDialog.setProgress(0);
                    progressDialog.setLabel("正在刷新...");
                    progressDialog.show();
                }
                new ImageFetchThread().start();
                break;
            case R.id.iv:
                if (playing) {
                    showToastOnUiThread("请暂停播放后再查看原图");
                } else {
                    // The frame is passed through a static field rather than through the intent.
                    ShowPicActivity.bitmap = currentBitmap;
                    Intent intent = new Intent(getActivity(), ShowPicActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.save:
                saveImage();
                break;
            case R.id.full:
                if (playing) {
                    showToastOnUiThread("请暂停播放后再横屏查看");
                } else {
                    HengPingActivity.bitmap = currentBitmap;
                    Intent intent = new Intent(getActivity(), HengPingActivity.class);
                    startActivity(intent);
                }
            default:
                break;
        }
    }

    /**
     * Does nothing unless the last reply had several frames. The playing flag flips at the end,
     * after the branch has read its old value.
     */
    private void togglePlay() {
        if (hasMultiple) {
            if (playing) {
                // Pausing marks loading as finished so the paused frame can be saved.
                loadFinished = true;
                controlView.setImageResource(R.drawable.btn_play);
                slideHandler.removeCallbacks(slideRunnable);
            } else {
                loadFinished = false;
                controlView.setImageResource(R.drawable.btn_pause);
                if (slideshowStarted) {
                    slideHandler.post(slideRunnable);
                } else {
                    // First play since the last refresh: a new HUD is created and every frame in
                    // picUrls is queued with its time as the caption. slideshowStarted is set
                    // right away, although the downloads are still running.
                    loading = true;
                    progressDialog = KProgressHUD.create(getActivity());
                    progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    progressDialog.setLabel("正在加载...");
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    fbtView.setText("晴川网出品");
                    loadIndex = 0;
                    bitmaps.clear();
                    loadUrls.clear();
                    titles.clear();
                    for (int i = 0; i < picUrls.size() ; i++) {
                        loadUrls.add(picUrls.get(i));
                    }
                    titles.addAll(picTimes);
                    progressStep = 1.0 / loadUrls.size();
                    loadNextImage();
                    slideshowStarted = true;
                }
            }
            playing = !playing;
        }
    }

    private void saveImage() {
        // From Android M onward storage permission is checked at run time. The request's result
        // comes back to onRequestPermissionsResult, which calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showToastOnUiThread("保存图片需要存储权限，否则将无法正常保存");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                return;
            }
        }
        // Saving is refused during a load, after a failed load, and while playback runs.
        if (loading || !loadFinished) {
            showToastOnUiThread("当前图片无法保存");
        } else if (playing) {
            showToastOnUiThread("播放中无法保存");
        } else {
            try {
                File imageDirFile = new File(imageDir + "/images");
                if (!imageDirFile.exists()) {
                    imageDirFile.mkdirs();
                }
                Time t = new Time();
                t.setToNow();
                int _month = t.month + 1;
                int _day = t.monthDay;
                int _hour = t.hour;
                int _minute = t.minute;
                int _second = t.second;
                String month = _month < 10 ? "0" + _month : _month + "";
                String day = _day < 10 ? "0" + _day : _day + "";
                String hour = _hour < 10 ? "0" + _hour : _hour + "";
                String minute = _minute < 10 ? "0" + _minute : _minute + "";
                String second = _second < 10 ? "0" + _second : _second + "";
                // Name form: title_YYYYMMDD_HHMMSS.jpg. Month, day, hour, minute and second are
                // zero-padded to two digits, so month 3 becomes 03.
                String fileName = titleText + "_" + t.year+month+day+"_"+hour+minute+second + ".jpg";
                String fileStr = imageDir + "/images/" + fileName;
                File imageFile = new File(fileStr);
                FileOutputStream fos = new FileOutputStream(imageFile);
                if (null != fos) {
                    currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                }
                //更新文件夹
                showToastOnUiThread("已保存至 " + fileStr);
                // Asks the media scanner to index the new file so that gallery apps list it.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileStr)));
            } catch (Exception e) {
                showToastOnUiThread("保存失败，请检查应用是否已授予存储权限");
                e.printStackTrace();
            }
        }
    }

    private void doShare() {
        // The frame is written out through ImageUtil before the share starts, and a share event is
        // logged afterwards.
        ImageUtil.saveBitmap(currentBitmap);
        ShareHelper shareHelper = new ShareHelper(getActivity(), "分享气象图 @晴川气象", currentBitmap);
        shareHelper.doShare();
        StatService.onEvent(getActivity(), "jmpic_share", "气象图分享", 1);
    }

    @OnClick
    void onGifClick() {
        // The export dialog works from the frame URLs of the last multi-frame reply. Its callbacks
        // switch to the UI thread before sharing.
        MediaExportDialog dialog = new MediaExportDialog(getActivity(), picUrls, null, 1, titleText, new MediaExportDialog.ExportCallback() {
            @Override
            public void onGifFinished() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ShareHelper shareHelper = new ShareHelper(getActivity(), null, null);
                        shareHelper.shareGif();
                    }
                });
            }

            @Override
            public void onVideoFinished() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ShareHelper shareHelper = new ShareHelper(getActivity(), null, null);
                        shareHelper.shareVideo();
                    }
                });
            }
        });
        dialog.show();
    }

    @OnClick
    void onTqClick() {
        SharedPreferences prefs = getActivity().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        // Reports the stored server index, with -1 when none has been saved.
        int serverNum = prefs.getInt("data_index", -1);
        Intent intent = new Intent(getActivity(), WebActivity.class);
        // A "/" is added only when baseUrl does not already end with one, so the path never gets a
        // double slash.
        intent.putExtra("url", AppConfig.baseUrl + (AppConfig.baseUrl.endsWith("/") ? "" : "/") + "message/?vercode=" + UpdateUtil.getVersionCode(getActivity())
                + "&from=wxyt_android&sv=1.3&serverNum=" + serverNum);
        startActivity(intent);
    }
    @OnClick
    void onChangeClick() {
        // Opens the area picker.
        Intent intent = new Intent(getActivity(), DzldCityActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this fragment's request code is handled, and only the first permission and result
        // are checked.
        if (permissions.length > 0 && requestCode == permissionRequestCode) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                showToastOnUiThread("授权失败，无法保存图片");
            }
        }
    }
}
