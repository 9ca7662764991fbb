/*
 * Shows weather pictures of a chosen type: it fetches a server list, asks one server for the
 * picture data, downloads the images and either shows one picture or loops a sequence as a
 * slideshow. initViews restores the cached server settings, builds the type menu and starts
 * PicLoadThread, which decrypts the server list and queries the server at dataIndex; when no list
 * is usable it runs JmtqLoadThread, which fetches new settings and starts PicLoadThread again. A
 * good reply sends message 1 to slideHandler, which calls loadNextImage to download the queued
 * URLs one by one and then shows them through messages 3 or 2. dataIndex, errorCount, the bitmap
 * and URL lists and the loading flags are shared by these threads, callbacks and handlers, and the
 * static currentBitmap is handed to the share, save and full-screen code.
 */
package com.alritor.wxyt.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.alritor.wxyt.R;
import com.alritor.wxyt.activity.HengPingActivity;
import com.alritor.wxyt.activity.JmWebActivity;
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
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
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

/**
 * 天气图界面
 */
public class ShowPicFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.bmb) BoomMenuButton bmb;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.jm) ImageView jmView;
    @BindView(R.id.refresh) ImageView refreshView;
    @BindView(R.id.full) ImageView fullScreenView;
    @BindView(R.id.save) ImageView saveView;
    @BindView(R.id.iv) ImageView imgView;
    @BindView(R.id.bg) ImageView bgView;
    @BindView(R.id.control) ImageView controlView;
	@BindView(R.id.gif) ImageView gifView;
    @BindView(R.id.fbt) TextView fbtView;
    @BindView(R.id.tqq) ImageView tqqView;  //天气球
    @BindView(R.id.bottomLayout) FrameLayout bottomLayout;

	//用于保存图片
	private static final String saveDir = Environment.getExternalStorageDirectory() + "/JmWxyt";
	/**
	 * Passed to requestPermissions in savePicture and matched again in onRequestPermissionsResult,
	 * so a granted storage request retries the save.
	 */
	private static final int requestCode = 170628;
	//当前图片
	public static Bitmap currentBitmap;
	private SharedPreferences prefs;
	// 服务器相关参数
	private String jmtqData = "";
	/**
	 * Position in the decrypted server list of the server to ask next; it is persisted as
	 * "data_index" each time it changes, so a restart resumes at the same server.
	 */
	private int dataIndex = 0;
	/**
	 * jmtqId, jmKey and jmWord come from the settings reply in JmtqLoadThread and are cached in
	 * prefs; PicLoadThread uses the key to decrypt jmtqData and all three to build signToken.
	 */
	private int jmtqId;
	private String jmKey = "";
	private String jmWord = "";
	private String signToken = "";
	/**
	 * Only its parity is used: each settings failure increments it and apiUrl switches between
	 * config addresses 0 and 1.
	 */
	private int apiIndex = 0;
	// 服务器列表接口连续失败的次数
	private int apiErrorCount = 0;
	// 通过接口动态获取最新的服务器地址
	private String apiUrl = UrlBuilder.getConfigValue(apiIndex);
	private String serverUrl = "";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	private KProgressHUD progressDialog;
	// 是否已加载成功
	private boolean loadDone = false;
	// 是否正在加载
	private boolean loading = true;
	// 播放的轮转指针
	private int slideIndex = 0; 
	// 定时器
	Handler timerHandler = new Handler();
	// 是否正在播放
	private boolean playing = false;
	// 是否是轮播图片
	private boolean isSlideshow = false;
	// 数据是否已经取到
	private boolean dataLoaded = false;  
	private List<Bitmap> bitmaps;
	private List<String> pictureUrls, loadUrls;
	private List<String> pictureTimes, timeTexts;
	private int nameIndex;
	/**
	 * Failures counted across servers by PicLoadThread callbacks; a good reply resets it, and the
	 * settings refresh does not, so the count carries on into the new list.
	 */
	private int errorCount = 0;
	/**
	 * Number of addresses in the decrypted list, recomputed at the start of every PicLoadThread
	 * and used as the base for the failure thresholds.
	 */
	private int serverCount;
	// 处理图片和UI更新的Handler
	private Handler slideHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:  //数据获取完成，开始加载图片
				if (isSlideshow) {
					playing = false;
					controlView.setImageResource(R.drawable.btn_play);
					controlView.setVisibility(View.VISIBLE);
					gifView.setVisibility(View.VISIBLE);
				} else {
					controlView.setVisibility(View.GONE);
					gifView.setVisibility(View.GONE);
				}
                // Only picUrl is queued here, so this first load downloads a single picture even
                // when isSlideshow is set; the full sequence in pictureUrls is downloaded later by
                // togglePlay. With one URL, progressStep is 1.0.
                loadIndex = 0;
				bitmaps.clear();
				loadUrls.clear();
				timeTexts.clear();
                loadUrls.add(picUrl);
				timeTexts.add(picTime);
                progressStep = 1.0 / loadUrls.size();
                progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                progressDialog.setLabel("正在加载...");
                progressDialog.setMaxProgress(100);
                progressDialog.setProgress(0);
				progressDialog.show();
                loadNextImage();
                break;
			// One slideshow frame: shows the bitmap at slideIndex with its time label, then
			// advances and wraps, so with 3 bitmaps the shown index runs 0, 1, 2, 0. The bounds
			// check skips the frame if the list was cleared by a new load.
			case 2:
				if (bitmaps.size() > 0 && slideIndex < bitmaps.size()) {
					currentBitmap = bitmaps.get(slideIndex);
					imgView.setImageBitmap(currentBitmap);
					fbtView.setText(slideIndex < timeTexts.size() ? timeTexts.get(slideIndex) : "");
					slideIndex++;
					if (slideIndex >= bitmaps.size()) {
						slideIndex = 0;
					}
				}
				break;
			case 3:
				// 单张图片直接显示
				if (bitmaps.size() > 0) {
					currentBitmap = bitmaps.get(0);
					imgView.setScaleType(ScaleType.FIT_CENTER);
					imgView.setImageBitmap(currentBitmap);
					fbtView.setText(timeTexts.size()>0 ? timeTexts.get(0) : "");
				}
			}
		}
	};
	/**
	 * Each run sends message 2 and schedules itself again 500 ms later, giving two frames a second
	 * until timerHandler.removeCallbacks(slideRunnable) is called.
	 */
	Runnable slideRunnable = new Runnable() {//定义一个定时器
		@Override
		public void run() {
			// this here is the runnable itself, so the lock only orders concurrent runs of this
			// same runnable.
			synchronized (this) {
				slideHandler.sendEmptyMessage(2);
				timerHandler.postDelayed(this, 500);
			}
		}
	};
	/**
	 * Position in loadUrls of the image being downloaded; loadNextImage advances it only after a
	 * download completes.
	 */
	private int loadIndex;
    private String picTime = "", picName = "";
    private String picUrl;
	/**
	 * Share of the progress bar per image, 1.0 divided by the number of queued URLs, so 4 URLs
	 * give 0.25 each.
	 */
	private double progressStep;
    /**
     * Used in place of any "pic" or "picBig" field that is null in the server reply.
     */
    private String noDataUrl = "https://pics.example/server/img/nodata.jpg";
    private String picType;
    /**
     * Placeholder shown while loading; it is the saved bg.jpg when one was recorded, else the
     * bundled loading drawable.
     */
    private Bitmap defaultBitmap;
    /**
     * When true, the reply's "picBig" field is read instead of "pic".
     */
    private boolean useBigPic;

    /**
     * iconRes, picTypes and picNames are parallel: menu button i gets icon i, label i and, when
     * clicked, sends type i. All three have 8 entries, matching the 8 pieces of DOT_8_1.
     */
    private int[] iconRes = new int[] {
            R.drawable.slt_wxyt, R.drawable.slt_sqyt, R.drawable.slt_hwt,
            R.drawable.slt_csypt, R.drawable.slt_kjgt, R.drawable.slt_dtt,
            R.drawable.slt_kqwryb, R.drawable.slt_24wyb
    };
    private int iconIndex = 0;
    /**
     * Each entry is appended raw after "&pictype=" in the request URL, so an entry like
     * "jslyb&hour=24" also adds an hour parameter.
     */
    private String[] picTypes = new String[] {
            "wxyt", "zgdlqysqyt", "hwt", "csypt", "kjgt", "dywxyt", "&pictype=qgkqwrqxtjybt", "jslyb&hour=24"
    };
    private String[] picNames = {
            "卫星云图", "水汽云图", "红外图", "彩色圆盘图", "可见光图", "东亚云图", "空气质量", "24小时降水预报图"
    };
    private Bitmap maskBitmap;

    /**
     * Hands out icons in order and wraps to the first once past the end; called once per menu
     * button, so 8 buttons take the 8 icons in order.
     */
    private int nextIconRes() {
        if (iconIndex >= iconRes.length) {
            iconIndex = 0;
        }
        return iconRes[iconIndex++];
    }

    @OnClick(R.id.share) void onShareClick() {
        doShare();
    }

	/**
	 * Writes currentBitmap out through ImageUtil before sharing it, then records a statistics
	 * event.
	 */
	private void doShare() {
		ImageUtil.saveBitmap(currentBitmap);
		new ShareHelper(getActivity(), "分享气象图 @云雀", currentBitmap).doShare();
        StatService.onEvent(getActivity(), "jmpic_share", "气象图分享", 1);
	}

    /**
     * Same cycling as nextIconRes, so the label on button i matches picNames[i], which the click
     * listener reads by buttonIndex.
     */
    private String nextPicName() {
        if (nameIndex >= picNames.length) {
            nameIndex = 0;
        }
        return picNames[nameIndex++];
    }

	/**
	 * One request attempt against the server at dataIndex; its callbacks either start the image
	 * load or start another attempt or a settings refresh.
	 */
	class PicLoadThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				// Frees the previous picture's pixels before a new load; System.gc is only a hint
				// to the runtime.
				if (currentBitmap != null && !currentBitmap.isRecycled()) {
					currentBitmap.recycle();
					System.gc();
					currentBitmap = null;
				}
			} catch (Exception e) { e.printStackTrace(); }
			// Without a network the load stops here with a toast; there is no retry or fallback.
			if (!isNetworkAvailable()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToastOnUiThread(getString(R.string.net_error));
				return;
			}
			// Left at 0 unless decryption and splitting both succeed, which sends the flow to the
			// settings refresh below.
			serverCount = 0;
			String[] servers = null;
			try {
				// Decrypts the cached list with jmKey; any exception here or in the token lines is
				// caught and leaves serverCount at 0.
				String jmtqDataValue = CryptoUtil.decryptFromBase64(jmKey, jmtqData);
				// The token is derived from jmWord and jmtqId by fixed integer arithmetic ending
				// in modulo jmtqId, then encrypted with the trimmed key. A jmtqId of 0 throws
				// ArithmeticException and a non-numeric jmWord throws NumberFormatException, so
				// the settings are fetched again.
				signToken = "" + ((Long.parseLong(jmWord) + 1992 - 3) * 17 / 8) % jmtqId;
				signToken = CryptoUtil.encryptToBase64(jmKey.trim(), signToken.trim());
				// Addresses are separated by "||"; a decrypted string without it, even a single
				// address, leaves serverCount at 0.
				if (jmtqDataValue.contains("||")) {
					servers = jmtqDataValue.split("\\|\\|");
					serverCount = servers.length;
				}
			} catch (Exception e) { e.printStackTrace(); }
			// No usable list, so fetch new settings; JmtqLoadThread starts a fresh PicLoadThread
			// when it succeeds.
			if (serverCount == 0) {
				new JmtqLoadThread().start();
				return;
			}
			// A saved index past the end, for example 3 after the list shrank to 2 entries, is
			// reset to 0 and the settings are refreshed instead of sending a request.
			if (dataIndex >= serverCount) {
				dataIndex = 0;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("data_index", dataIndex);
				editor.commit();
				new JmtqLoadThread().start();
			} else {
				// The request carries the app version, fixed source and type values, the chosen
				// picType, the signed token as m and sv=1.3.
				serverUrl = servers[dataIndex] + "&vercode=" + UpdateUtil.getVersionCode(getActivity())
						+ "&from=wxyt_android&type=weatherpic&pictype=" + picType + "&m=" + signToken + "&sv=1.3";
				NetworkRequest.request(serverUrl, jmKey, jmWord,
						new NetworkRequest.ResultCallback() {
					@Override
					public void onResult(String response) {
						try {
							// The reply must hold a "jmtq1" object and a "jmtq2" array; if either
							// is missing the JSONException reaches the catch below and counts as a
							// failed server.
							JSONObject jsonObject = new JSONObject(response);
							JSONObject pic = jsonObject.getJSONObject("jmtq1");
							JSONArray jsonArray = jsonObject.getJSONArray("jmtq2");
							picTime = pic.isNull("time") ? "" : pic.getString("time");
                            // Null fields fall back to noDataUrl and an empty time text, so a
                            // partial reply still shows a picture.
                            picUrl = useBigPic ?
                                    (pic.isNull("picBig") ? noDataUrl : pic.getString("picBig"))
                                    : (pic.isNull("pic") ? noDataUrl : pic.getString("pic"));
							// More than one entry in "jmtq2" marks a slideshow, and pictureUrls
							// and pictureTimes are rebuilt in reply order for togglePlay and the
							// GIF export.
							if (jsonArray.length() > 1) {
								isSlideshow = true;
								pictureUrls.clear();
								pictureTimes.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject o = jsonArray.getJSONObject(i);
									pictureUrls.add(o.isNull("pic") ? noDataUrl : o.getString("pic"));
									pictureTimes.add(o.isNull("time") ? "" : o.getString("time"));
								}
							} else {
								isSlideshow = false;
							}
							// The good reply resets the failure count, and message 1 starts the
							// picture download before the optional background data below is
							// handled.
							errorCount = 0;
							slideHandler.sendEmptyMessage(1);
							// Handles the optional "bg" object holding a number "n" and an image
							// address "u" for the saved placeholder.
							if (!jsonObject.isNull("bg")) {
								if (jsonObject.get("bg") == JSONObject.NULL) {
									return;
								}
								JSONObject bg = jsonObject.getJSONObject("bg");
                                // n is a version number: only a value above the stored "bg_n"
                                // downloads again, so with 3 stored, n = 3 returns and n = 4
                                // downloads. A missing or negative n, or an empty u, resets "bg_n"
                                // to -1, and initViews then uses the loading drawable.
                                final int bgIndex = bg.optInt("n", -1);
                                if (bgIndex > -1) {
                                    if (bgIndex <= prefs.getInt("bg_n", -1)) {
                                        return;
                                    }
									final String bgUrl = bg.optString("u");
									if (bgUrl == null || "".equals(bgUrl)) {
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("bg_n", -1);
										editor.commit();
										return;
									}
									// This overload is called without displayOptions, so the
									// background image skips the mask overlay applied to weather
									// pictures.
									imageLoader.loadImage(bgUrl, new SimpleImageLoadingListener(){
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            try {
                                                // Written to the app's files directory as bg.jpg;
                                                // "bg_n" is stored only after the write succeeds, so
                                                // a failed write leaves the old number and the next
                                                // reply tries again.
                                                File file = new File(getActivity().getFilesDir() + "/bg.jpg");
                                                FileOutputStream fos = new FileOutputStream(file);
                                                if (fos != null) {
                                                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                    fos.close();
                                                    // 保存成功后再记录bgIndex
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putInt("bg_n", bgIndex);
                                                    editor.commit();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
										}
									});
								} else {
									SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("bg_n", -1);
                                    editor.commit();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorCount++;
							// errorCount is reset by each good reply, so this branch fires only once
							// the failures since then exceed twice the number of servers, e.g. more
							// than 6 failures for 3 servers.
							if (errorCount > serverCount * 2) {  //已经尝试两轮以上
								// 当前后台服务器出现故障，无法正常获取气象图
								showToastOnUiThread(getString(R.string.server_error));
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} else if (errorCount == serverCount) {  //已经全部出错
								// 使用万一接口
								new JmtqLoadThread().start();
							} else {  //数据解析出错
								// Moves to the next server with wrap-around: with 3 servers, index
								// 2 becomes 3 and then (3 + 3) % 3 = 0; it is persisted before the
								// retry starts.
								dataIndex++;
								dataIndex = (dataIndex + serverCount) % serverCount;
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("data_index", dataIndex);
								editor.commit();
								new PicLoadThread().start();
							}
						}
					}

					@Override
					public void onError(int code) {
						// Same counting as the parse-failure path: with 3 servers, failures 1 and
						// 2 move to the next server, failure 3 refreshes the settings, failures 4
						// to 6 move on again, and failure 7 shows the error and stops.
						errorCount++;
						if (errorCount > serverCount * 2) {  //已经尝试两轮以上
							// 当前后台服务器出现故障，无法正常获取气象图
							showToastOnUiThread(getString(R.string.server_error));
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} else if (errorCount == serverCount) {
							// 使用万一接口
							new JmtqLoadThread().start();
						} else {  //请求出错
							dataIndex++;
							dataIndex = (dataIndex + serverCount) % serverCount;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("data_index", dataIndex);
							editor.commit();
							new PicLoadThread().start();
						}
					}
				});
			}
		}
	}

	/**
	 * Fetches fresh settings from apiUrl with only the version and sv parameters and no key,
	 * caches them in prefs and starts a new PicLoadThread; its failures are counted separately in
	 * apiErrorCount.
	 */
	class JmtqLoadThread extends Thread {

		@Override
		public void run() {
			if (!isNetworkAvailable()) {
                showToastOnUiThread(getString(R.string.net_error));
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}
			// The query parameters are handed to UrlBuilder.buildUrl, which attaches them to
			// apiUrl.
			Map<String, Object> params = new HashMap<>();
			params.put("vercode", UpdateUtil.getVersionCode(getActivity()));
			params.put("sv", "1.3");
			NetworkRequest.request(UrlBuilder.buildUrl(apiUrl, params), "", "", new NetworkRequest.ResultCallback() {
				@Override
				public void onResult(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Fields are assigned one by one, so a reply missing a later key leaves
						// the earlier fields updated in memory while nothing is persisted.
						jmtqId = jsonObject.getInt("s_id");
						jmtqData = jsonObject.getString("s_data");
						jmKey = jsonObject.getString("key");
						jmWord = jsonObject.getString("word");
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply goes through onError, so it counts toward the
						// two-address limit like a failed request.
						onError(0);
						return;
					}
					// New settings restart the server rotation at the first address.
					apiErrorCount = 0;
					dataIndex = 0;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("jmtq_id", jmtqId);
					// An empty list is not persisted, so prefs keep the previous list while memory
					// holds the empty one until the next start.
					if (!jmtqData.equals("")) {
						editor.putString("jmtq_data", jmtqData);
					}
					editor.putString("jmkey", jmKey);
					editor.putString("jmword", jmWord);
					editor.putInt("data_index", dataIndex);
					editor.commit();
					new PicLoadThread().start();
				}

				@Override
				public void onError(int code) {
					// On failure this tries the other of the two API addresses (apiIndex % 2); once
					// both have failed in a row it gives up with the server error.
					apiIndex++;
					apiUrl = UrlBuilder.getConfigValue(apiIndex % 2);
					// The address switch above runs before this check, so after two failures in a
					// row apiUrl already points back at address 0 for the next attempt.
					if (++apiErrorCount >= 2) {
						apiErrorCount = 0;
						showToastOnUiThread(getString(R.string.server_error));
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						return;
					}
					new JmtqLoadThread().start();
				}
			});
		}
	}

    /**
     * Public entry point that switches to the UI thread, loads the given image into the
     * weather-ball view, shows it and makes a tap open JmWebActivity with the given title and
     * address.
     */
    public void showTqAd(final String title, final String clickUrl, final String picUrl) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(getActivity()).load(picUrl).into(tqqView);
                tqqView.setVisibility(View.VISIBLE);
                tqqView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), JmWebActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("url", clickUrl);
                        getActivity().startActivity(intent);
                    }
                });
            }
        });
    }

	/**
	 * Restores the cached settings, wires the clicks, builds the type menu, prepares the
	 * placeholder, lists and loader options, then starts the first load and, when enabled, a
	 * bottom banner ad.
	 */
	@Override
	protected void initViews() {
		// Same "CONFIG" prefs and keys that PicLoadThread and JmtqLoadThread write, so a restart
		// reuses the last settings and server position.
		prefs = getActivity().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		jmtqData = prefs.getString("jmtq_data", "");
		dataIndex = prefs.getInt("data_index", 0);
		jmtqId = prefs.getInt("jmtq_id", 0);
		jmKey = prefs.getString("jmkey", "");
		jmWord = prefs.getString("jmword", "");
		jmView.setOnClickListener(this);
		imgView.setOnClickListener(this);
		refreshView.setOnClickListener(this);
		controlView.setOnClickListener(this);
		saveView.setOnClickListener(this);
		fullScreenView.setOnClickListener(this);
		assert bmb != null;
		bmb.setButtonEnum(ButtonEnum.TextInsideCircle);
		bmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_8_1);
		bmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_8_1);
		// One builder per menu piece; DOT_8_1 has 8 pieces, matching the 8 entries of iconRes,
		// picTypes and picNames.
		for (int i = 0; i < bmb.getPiecePlaceEnum().pieceNumber(); i++) {
			TextInsideCircleButton.Builder item = new TextInsideCircleButton.Builder()
					.listener(new OnBMClickListener() {
						@Override
						public void onBoomButtonClick(int buttonIndex) {
							// buttonIndex picks the type and name from the parallel arrays; both
							// are persisted so the next start opens on this type.
							picName = picNames[buttonIndex];
							picType = picTypes[buttonIndex];
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("picType", picType);
							editor.putString("picName", picName);
							editor.commit();
							titleView.setText(picName);
							imgView.setImageBitmap(defaultBitmap);
							imgView.setScaleType(ScaleType.CENTER_CROP);
							controlView.setVisibility(View.VISIBLE);
							gifView.setVisibility(View.VISIBLE);
							progressDialog = KProgressHUD.create(getActivity());
							progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
							progressDialog.setLabel("正在努力加载中...");
							progressDialog.setCancellable(true);
							progressDialog.show();
							loadDone = false;
							dataLoaded = false;
							isSlideshow = false;
							playing = false;
							// The running slideshow is stopped and the flags reset before the new
							// load, so old frames stop updating and saving is refused until
							// loading finishes.
							timerHandler.removeCallbacks(slideRunnable);
							new PicLoadThread().start();
						}
					}).imagePadding(new Rect(30, 10, 30, 30)).normalImageRes(nextIconRes()).normalText(nextPicName());
			bmb.addBuilder(item);
		}
		// The loader is process-wide, so it is initialised only on the first fragment that finds
		// it uninitialised.
		if (!imageLoader.isInited()) {
			imageLoader.init(AppConfig.getImageLoaderConfig(getActivity()));
		}
		// bg.jpg is read only when a background number is recorded; if decoding yields null the
		// bundled loading drawable is used.
		if (prefs.getInt("bg_n", -1) > -1) {
            try {
            File bgFile = new File(getActivity().getFilesDir() + "/bg.jpg");
			defaultBitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
            } catch (Exception e) { e.printStackTrace(); }
		}
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
        }
		imgView.setImageBitmap(defaultBitmap);
		// On API levels above 16, a copy darkened by black at alpha 100 of 255, about 39 percent,
		// is blurred into the backdrop view.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			Bitmap outBitmap = Bitmap.createBitmap(defaultBitmap.getWidth(), defaultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outBitmap);
			Paint paint = new Paint();
			paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(defaultBitmap, 0, 0, paint);
			canvas.drawARGB(100, 0, 0, 0);
			bgView.setImageBitmap(BlurUtil.blurBitmap(getActivity(), outBitmap));
		}
		// The lists are created before the first PicLoadThread starts below, so the handler and
		// loader callbacks never see them null.
		pictureUrls = new ArrayList<>();
		loadUrls = new ArrayList<>();
		bitmaps = new ArrayList<>();
		pictureTimes = new ArrayList<>();
		timeTexts = new ArrayList<>();
        // Every image loaded with displayOptions goes through ImageUtil.overlayBitmap with this
        // mask before it is cached in memory.
        maskBitmap = AssetUtils.loadAssetBitmap(getActivity(), "jmtq.dat");
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "*");
        // The header map is handed to the downloader through extraForDownloader, and images are
        // cached both in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .extraForDownloader(headers)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        return ImageUtil.overlayBitmap(maskBitmap, bmp);
                    }
                })
                .build();
		// Defaults to the first menu entry when no choice is stored.
		picType = prefs.getString("picType","wxyt");
		picName = prefs.getString("picName","卫星云图");
		titleView.setText(picName);
		progressDialog = KProgressHUD.create(getActivity());
		progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
		progressDialog.setLabel("正在努力加载中...");
		progressDialog.setCancellable(true);
		progressDialog.show();
		// The first load starts here with the spinner shown; the later menu clicks and refreshes
		// start the same thread.
		new PicLoadThread().start();
        // The banner is created only when the ad type is 1; its listener methods do nothing.
        if (AppConfig.adType == 1) {
            final UnifiedBannerView bannerView = new UnifiedBannerView(getActivity(),
                    "YOUR_BANNER_POS_ID",
                    new UnifiedBannerADListener() {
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
            // Posted so it runs after layout, when the width is known; a 1080 px wide layout gets
            // a height of 1080 / 6.4 = 168 px after truncation.
            bottomLayout.post(new Runnable() {
                @Override
                public void run() {
                    // 按 640:100 的比例设置广告位高度
                    int height = (int) (bottomLayout.getWidth() / 6.4f);
                    // The container and the banner both get the same height, and the banner is
                    // pinned to the bottom.
                    ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
                    layoutParams.height = height;
                    bottomLayout.setLayoutParams(layoutParams);
                    FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, height);
                    bottomLayoutParams.gravity = Gravity.BOTTOM;
                    bannerView.setLayoutParams(bottomLayoutParams);
                    bottomLayout.addView(bannerView);
                    bannerView.loadAD();
                }
            });
        }
	}

	/**
	 * 判断网络是否可用
	 */
	public boolean isNetworkAvailable() {
		// Returns false when there is no active network, else whether that network reports itself
		// available.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isAvailable();
		} 
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_showpic;
	}

	/**
	 * Dispatches taps on the bound views by id: play toggle, full screen, refresh, save, tap on
	 * the picture and the function menu.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.control:  // 播放控制
			togglePlay();
			break;
		case R.id.full:  // 全屏显示
            // While playing, currentBitmap changes every 500 ms, so full screen and the picture
            // view are refused; the bitmap is handed over through a static field.
            if (playing) {
                showToastOnUiThread("请暂停播放后再横屏查看");
                return;
            }
			HengPingActivity.bitmap = currentBitmap;
			intent = new Intent(getActivity(), HengPingActivity.class);
			startActivity(intent);
			break;
		case R.id.refresh:  //刷新
            // Stops any slideshow, shows the placeholder and reuses the existing progress dialog
            // switched back to a spinner, since a previous load may have left it in determinate
            // style.
            loading = true;
			loadDone = false;
			dataLoaded = false;
			if (playing) {
				controlView.setImageResource(R.drawable.btn_play);
				timerHandler.removeCallbacks(slideRunnable);
				playing = false;
			}
			fbtView.setText("云雀工作室出品");
			imgView.setImageBitmap(defaultBitmap);
			imgView.setScaleType(ScaleType.CENTER_CROP);
			if (progressDialog != null) {
				progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
				progressDialog.setProgress(0);
				progressDialog.setLabel("正在刷新...");
				progressDialog.show();
			}
			new PicLoadThread().start();
			break;
		case R.id.save:
			savePicture();
			break;
		case R.id.iv:  // 查看原图
            if (playing) {
                showToastOnUiThread("请暂停播放后再查看原图");
                return;
            }
			ShowPicActivity.bitmap = currentBitmap;
			intent = new Intent(getActivity(), ShowPicActivity.class);
			startActivity(intent);
			break;
		case R.id.jm:  
            // Offers two items: item 0 opens the permission screen, item 1 asks MainActivity to
            // open its about page.
            new AlertDialog.Builder(getActivity())
                    .setTitle("请选择功能")
                    .setItems(new String[]{"权限检测", "关于"}, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                Intent intent = new Intent(getActivity(), PermissionActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                ((MainActivity)getActivity()).openAbout();
                                break;
                        }
                    }
                }).create().show();
			break;
		}
	}

    /**
     * Exports the full pictureUrls sequence, not the downloaded frames; each finish callback hops
     * to the UI thread to share the video or GIF.
     */
    @OnClick(R.id.gif) void onGifClick() {
        new MediaExportDialog(getActivity(), pictureUrls, null, 1,
                picName, new MediaExportDialog.ExportCallback() {
                    @Override
                    public void onVideoFinished() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ShareHelper(getActivity(), null, null).shareVideo();
                            }
                        });
                    }

                    @Override
                    public void onGifFinished() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ShareHelper(getActivity(), null, null).shareGif();
                            }
                        });
                    }
                }
        ).show();
    }

	/**
	 * Only the first permission and result are checked; a grant for this request code retries
	 * savePicture, anything else shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0) {
            if (requestCode == ShowPicFragment.requestCode) {
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePicture();
                } else {
                    showToastOnUiThread( "授权失败，无法保存图片");
                }
            }
        }
	}

	// 播放、停止播放
	private void togglePlay() {
		// Single pictures have no slideshow. Pausing stops the timer and sets loadDone so the
		// frame can be saved; playing resumes the timer if frames exist, else downloads every
		// picture in the sequence first.
		if (!isSlideshow) {
			return;
		}
		if (playing) {
			loadDone = true;
			controlView.setImageResource(R.drawable.btn_play);
			timerHandler.removeCallbacks(slideRunnable);
		} else {
			loadDone = false;
			controlView.setImageResource(R.drawable.btn_pause);
			// dataLoaded is set once the sequence download starts, so a later play resumes the
			// timer instead of downloading again.
			if (dataLoaded) {
				timerHandler.post(slideRunnable);
			} else {  //数据还未加载
				// 开始加载图片
				loading = true;
                progressDialog = KProgressHUD.create(getActivity());
                progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                progressDialog.setLabel("正在加载...");
                progressDialog.setMaxProgress(100);
                progressDialog.setProgress(0);
                progressDialog.show();
                fbtView.setText("云雀工作室出品");
                loadIndex = 0;
                bitmaps.clear();
                loadUrls.clear();
                timeTexts.clear();
                // Queues the whole sequence with matching times, replacing the single picture the
                // first load fetched.
                for (int i = 0; i < pictureUrls.size(); i++) {
                    loadUrls.add(pictureUrls.get(i));
                }
                timeTexts.addAll(pictureTimes);
                // For example 4 URLs give a step of 0.25, so each finished image adds 25 to the
                // bar.
                progressStep = 1.0 / loadUrls.size();
                loadNextImage();
				// loadNextImage returns after queuing the first download; the frames arrive
				// asynchronously and the timer starts once the last one completes.
				dataLoaded = true;
			}
		}
		// Runs for both branches, so the flag always ends opposite to its value on entry.
		playing = !playing;
	}

    /**
     * Downloads loadUrls one at a time: each completed image is appended to bitmaps and the call
     * repeats itself for the next index, and once the index reaches the end it finishes the load
     * and starts the display.
     */
    private void loadNextImage() {
        if (loadIndex < loadUrls.size()) {
            imageLoader.loadImage(loadUrls.get(loadIndex), null, displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            // A failed image ends the load with the server error.
                            progressDialog.dismiss();
                            showToastOnUiThread(getString(R.string.server_error));
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Progress after finishing image loadIndex: with a step of 0.25,
                            // finishing the second image (loadIndex 1) shows 50.
                            double progress = progressStep * (loadIndex + 1);
                            progressDialog.setProgress((int)(progress * 100));
                            bitmaps.add(bitmap);
                            loadIndex++;
                            loadNextImage();
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    },
                    new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String s, View view, int current, int total) {
                            // Adds the partial download of the current image: with a step of 0.25,
                            // loadIndex 1 and half the bytes received, 0.25 + 0.125 = 0.375 shows
                            // 37.
                            double progress = progressStep * loadIndex + progressStep * (current / (double) total);
                            progressDialog.setProgress((int)(progress * 100));

                        }
                    });
        } else {
            // All downloads are done, so saving is allowed again and the frame pointer restarts at
            // 0.
            loading = false;
            loadDone = true;
            progressDialog.setProgress(100);
            progressDialog.dismiss();
            slideIndex = 0;
            // One frame is shown still through message 3; more frames start slideRunnable at once.
            if (bitmaps.size() == 1) {  // 无需切换图片,直接显示
                currentBitmap = bitmaps.get(0);
                playing = false;
                slideHandler.sendEmptyMessage(3);
            } else {
                timerHandler.postDelayed(slideRunnable, 0);
            }
        }
    }

    // 保存气象图图片
	private void savePicture() {
		// On Android 6 and later, a missing storage permission triggers a request and returns;
		// onRequestPermissionsResult calls this method again after a grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showToastOnUiThread("保存图片需要存储权限，否则将无法正常保存");
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
			}
		}
		// Refuses while a load is running or has not finished, and while the slideshow plays, so
		// only a settled frame is written.
		if (loading || !loadDone) {
            showToastOnUiThread("当前图片无法保存");
			return;
		}
		if (playing) {
            showToastOnUiThread("播放中无法保存");
			return;
		}
		try {
			String location = saveDir + "/images";
			File f = new File(location);
			if (!f.exists()) {
				f.mkdirs();
			}
			Time t = new Time();
			t.setToNow();
			// Time.month is zero-based, hence the +1; each part below 10 gets a leading zero, so
			// month index 2 becomes "03".
			int m = t.month + 1;
			int d = t.monthDay;
			int h = t.hour;
			int mi = t.minute;
			int s = t.second;
			// The name is the picture name, then year, month and day, then hour, minute and
			// second, as name_YYYYMMDD_HHMMSS.jpg.
			String fileName = picName + "_" + t.year
					+ (m < 10 ? ("0" + m) : m) + (d < 10 ? ("0" + d) : d)
					+ "_" + (h < 10 ? ("0" + h) : h) + (mi < 10 ? ("0" + mi) : mi)
					+ (s < 10 ? ("0" + s) : s) + ".jpg";
			String filePath = location + "/" + fileName;
			File jpgFile = new File(filePath);
			FileOutputStream fos = new FileOutputStream(jpgFile);
			if (fos != null) {
				currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			}
            showToastOnUiThread("已保存至 " + filePath);
			// Broadcasts the new file to the media scanner so gallery apps can list it.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.parse("file://" + filePath);
			mediaScanIntent.setData(uri);
			getActivity().sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
            showToastOnUiThread("保存失败，请检查应用是否已授予存储权限");
			e.printStackTrace();
		}
	}

    /**
     * Opens the message page in WebActivity with the app version, SDK level and fixed source and
     * type values.
     */
    @OnClick(R.id.setting) void onSettingClick() {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", AppConfig.baseUrl + "/app/message/?vercode=" + UpdateUtil.getVersionCode(getActivity()) + "&sdk="
                + Build.VERSION.SDK_INT + "&from=jmtq_android&type=ecszyb");
        startActivity(intent);
    }

	/**
	 * Uses its own local prefs and dataIndex, which shadow the fields.
	 */
	@OnClick(R.id.tq) void onTqClick() {
		SharedPreferences prefs = getActivity().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		// Reads the persisted server position, -1 when none was ever stored, and sends it as
		// serverNum.
		int dataIndex = prefs.getInt("data_index", -1);
		Intent i = new Intent(getActivity(), WebActivity.class);
		// Adds a slash only when baseUrl lacks a trailing one, so the path always has exactly one
		// slash before "message/".
		i.putExtra("url", AppConfig.baseUrl + (AppConfig.baseUrl.endsWith("/") ? "" : "/")
				+ "message/?vercode=" + UpdateUtil.getVersionCode(getActivity()) + "&from=wxyt_android&sv=1.3&serverNum=" + dataIndex);
		startActivity(i);
	}
}
