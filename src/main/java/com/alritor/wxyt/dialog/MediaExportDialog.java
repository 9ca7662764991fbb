/*
 * Turns a sequence of images into an animated GIF or an MP4 video. The result is either saved
 * under a chosen name in external storage or written to a fixed share file and handed to a
 * callback. In mode 1 it loads each image path one at a time through the image loader, passing
 * each decoded bitmap through ImageUtil.overlayBitmap with an asset bitmap, and collects them into
 * bitmaps; in mode 2 it encodes the bitmaps it was given. Each action button sets actionType,
 * shows the progress HUD and calls startTask, which starts a worker thread running one of four
 * encoders. All four encoders share the play speed and size percent picked in the dialog, and
 * results reach the UI thread as handler messages.
 */
package com.alritor.wxyt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.alritor.wxyt.R;
import com.alritor.wxyt.encoder.GifVideoEncoder;
import com.alritor.wxyt.util.AppConfig;
import com.alritor.wxyt.util.AssetUtils;
import com.alritor.wxyt.util.ImageUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

public class MediaExportDialog extends Dialog {

    private Context context;
    private List<Bitmap> bitmaps;
    private List<String> imagePaths;
    private ExportCallback callback;
    /**
     * Share of the whole loading progress that one frame stands for, 1 divided by the path count;
     * it is set only in mode 1. With 4 paths each frame is worth 0.25.
     */
    private double frameStep;
    /**
     * Index of the next path to load in mode 1. It is not reset, so after every frame is loaded, a
     * later press goes straight to encoding with the collected bitmaps.
     */
    private int frameIndex;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    private KProgressHUD progressDialog;
    private int progress = 0;
    /**
     * GIF frame delay in milliseconds; the speed labels set 1000, 500 or 250, and the video
     * encoders map the same value to a frame rate.
     */
    private int playSpeed = 500;
    /**
     * Scale in percent applied to every frame at encode time; 100 means frames are used at their
     * own size, and the seek bar keeps it at 30 or more.
     */
    private int sizePercent = 100;
    /**
     * Save paths come from saveName, while the share paths use one fixed name per type, so each
     * share writes over the previous share file; the Text variants are HTML for the save-path
     * labels.
     */
    private String gifPath, videoPath, gifPathText, videoPathText, shareGifPath, shareVideoPath;
    private int actionType = 1; //生成gif=1；生成视频=2，分享GIF=3，分享视频=4
    private int mode = 1; //模式：1=按路径加载图片，2=使用传入的位图
    private SharedPreferences prefs;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so workers
     * post here to toast and dismiss on that thread: what 1 carries the size in MB, what 2 marks a
     * failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // obj holds the Double that autoboxing made from fileSizeValueRound, so this
                    // cast unboxes it.
                    double fileSize = (double) msg.obj;
                    Toast.makeText(context, "生成成功，文件大小：" + fileSize + " MB", Toast.LENGTH_LONG).show();
                    dismiss();
                    break;
                case 2:
                    Toast.makeText(context, "生成失败", Toast.LENGTH_LONG).show();
                    dismiss();
                    break;
            }

        }
    };

    /**
     * In mode 1 imagePaths must be non-null and the passed bitmaps list is replaced by an empty
     * one that loading fills; in mode 2 the given bitmaps are encoded as they are.
     */
    public MediaExportDialog(Context context, List<String> imagePaths, List<Bitmap> bitmaps, int mode, String saveName, ExportCallback callback) {
        super(context, R.style.dialog);
        this.context = context;
        this.imagePaths = imagePaths;
        this.bitmaps = bitmaps;
        this.mode = mode;
        this.callback = callback;

        progressDialog = KProgressHUD.create(context);
        progressDialog.setCancellable(false);
        if (mode == 1) {
            final Bitmap watermark = AssetUtils.loadAssetBitmap(context, "jmtq.dat");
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
            // Starts empty so that frames are appended in load order, which matches the order of
            // imagePaths.
            this.bitmaps = new ArrayList<>();
            // An empty path list gives infinity here, which does no harm because startTask then
            // loads nothing and goes straight to encoding.
            frameStep = 1.0 / imagePaths.size();
        }

        // The fallback name has minute resolution, so two saves of one type in the same minute get
        // the same path.
        if (TextUtils.isEmpty(saveName)) {
            saveName = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()));
        }
        // Both output folders are made up front; the result of mkdirs is not checked.
        String gifDirPath = Environment.getExternalStorageDirectory() + "/Wxyt/gif/";
        File gifDir = new File(gifDirPath);
        if (!gifDir.exists()) {
            gifDir.mkdirs();
        }
        String videoDirPath = Environment.getExternalStorageDirectory() + "/Wxyt/video/";
        File videoDir = new File(videoDirPath);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        gifPath = gifDirPath + saveName + ".gif";
        videoPath = videoDirPath + saveName + ".mp4";
        shareGifPath = gifDirPath + "JmShare.gif";
        shareVideoPath = videoDirPath + "JmShare.mp4";

        // Only the part below the storage root is wrapped in bold colored markup; onCreate renders
        // it with Html.fromHtml.
        gifPathText = Environment.getExternalStorageDirectory() + "<font color=\"#3c1d02\"><b>/Wxyt/gif/" + saveName + ".gif</b></font>";
        videoPathText = Environment.getExternalStorageDirectory() + "<font color=\"#3c1d02\"><b>/Wxyt/video/" + saveName + ".mp4</b></font>";

        // The play speed is stored as a string; a value that does not parse leaves the field at
        // its default of 500.
        try {
            SharedPreferences appSp = context.getSharedPreferences("com.alritor.wxyt_preferences", Context.MODE_PRIVATE);
            playSpeed = Integer.parseInt(appSp.getString("setPlaySpeed", "500"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        prefs = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        // Reads the same key that the seek bar listener writes, so the last chosen size carries
        // over between dialogs.
        sizePercent = prefs.getInt("gifSizePercent", 100);
    }

    /**
     * Runs the export for the current actionType. In mode 2 the HUD is already shown and a worker
     * starts at once. In mode 1 it loads one frame and calls itself again from the load callback,
     * until frameIndex reaches the path count.
     */
    private void startTask() {
        if (mode == 2) {
            if (actionType == 1) {
                progressDialog.setLabel("正在生成GIF");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generateGif();
                    }
                }).start();
            } else if (actionType == 2) {
                progressDialog.setLabel("正在生成视频");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generateVideo();
                    }
                }).start();
            } else if (actionType == 3) {
                progressDialog.setLabel("正在处理");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareGif();
                    }
                }).start();
            } else if (actionType == 4) {
                progressDialog.setLabel("正在处理");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareVideo();
                    }
                }).start();
            }
            return;
        }
        // Only one load is in flight at a time; the next load starts from the completion callback,
        // which keeps frames in path order.
        if (frameIndex < imagePaths.size()) {
            imageLoader.loadImage(imagePaths.get(frameIndex), null, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A frame that fails to load ends the export as failed.
                    progressDialog.dismiss();
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Progress after this frame, for example 4 paths with frameIndex 1 gives 0.25
                    // × 2 = 0.5, which is 50.
                    double tempProg = frameStep * (frameIndex + 1);
                    progressDialog.setProgress((int) (tempProg * 100));
                    // The bitmap is appended before the index moves on, so the recursive call sees
                    // the next path, or the end of the list.
                    bitmaps.add(loadedImage);
                    frameIndex++;
                    startTask();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Adds the byte fraction of the current frame to the frames already done, for
                    // example 0.25 × 1 + 0.25 × 300/600 = 0.375, shown as 37.
                    double tempProg = frameStep * frameIndex + frameStep * ((double) current / (double) total);
                    progressDialog.setProgress((int) (tempProg * 100));
                }

            });
        } else {
            // Loading is done; the determinate ring is dismissed and replaced by a new spinner
            // HUD, since encoding reports no progress.
            progressDialog.setProgress(100);
            progressDialog.dismiss();
            progressDialog = KProgressHUD.create(context);
            progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            progress = 0;
            if (actionType == 1) {
                progressDialog.setLabel("正在生成GIF");
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generateGif();
                    }
                }).start();
            } else if (actionType == 2) {
                progressDialog.setLabel("正在生成视频");
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generateVideo();
                    }
                }).start();
            } else if (actionType == 3) {
                progressDialog.setLabel("正在处理");
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareGif();
                    }
                }).start();
            } else if (actionType == 4) {
                progressDialog.setLabel("正在处理");
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        shareVideo();
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on a worker thread: it encodes every bitmap as one GIF frame with playSpeed as the
     * delay, reports the size, then broadcasts a media scan and logs an analytics event.
     */
    private void generateGif() {
        GifVideoEncoder gifVideoEncoder = new GifVideoEncoder();
        gifVideoEncoder.setOutput(gifPath);
        gifVideoEncoder.setDelay(playSpeed);

        for (Bitmap bitmap : bitmaps) {
            // Scales both axes by the same factor, for example 1000×800 at 50% gives 500×400, with
            // filtering on.
            if (sizePercent != 100) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                float scaleWidth = ((float) sizePercent / 100);
                float scaleHeight = ((float) sizePercent / 100);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            }
            gifVideoEncoder.addFrame(bitmap);
        }
        gifVideoEncoder.finish();

        double fileSizeValueRound = 0.00;
        try {
            // Bytes are divided by one million and rounded half-up to two places, for example
            // 1,234,567 bytes gives 1.23; if reading the size throws, 0.0 is reported.
            double fileSizeValue = AppConfig.getFileSize(new File(gifPath)) / (1000.0 * 1000.0);
            fileSizeValueRound = new BigDecimal(fileSizeValue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog.dismiss();

        Message msg = new Message();
        msg.what = 1;
        msg.obj = fileSizeValueRound;
        // The handler toasts the size and dismisses the dialog on its own thread.
        handler.sendMessage(msg);

        //更新相册
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + gifPath));
        // The scan broadcast lets the media store pick up the new GIF so it shows in the gallery.
        context.sendBroadcast(scanIntent);
        StatService.onEvent(context, "make_gif", "生成gif", 1);
    }

    /**
     * Same encoding as generateGif but to the fixed share path, with no size report. The callback
     * is called on this worker thread after the dialog is dismissed.
     */
    private void shareGif() {
        GifVideoEncoder gifVideoEncoder = new GifVideoEncoder();
        gifVideoEncoder.setOutput(shareGifPath);
        gifVideoEncoder.setDelay(playSpeed);

        for (Bitmap bitmap : bitmaps) {
            if (sizePercent != 100) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                float scaleWidth = ((float) sizePercent / 100);
                float scaleHeight = ((float) sizePercent / 100);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            }
            gifVideoEncoder.addFrame(bitmap);
        }
        gifVideoEncoder.finish();

        progressDialog.dismiss();
        dismiss();

        if (callback != null) {
            callback.onGifFinished();
        }
    }

    /**
     * Writes the frames to an MP4 with the sequence encoder, reports the size and passes the file
     * to AppConfig.insertMedia. An IOException reports failure, and the finally block closes the
     * channel on every path out of the try.
     */
    private void generateVideo() {
        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableFileChannel(videoPath);
            AndroidSequenceEncoder encoder;
            // Each image is encoded twice below, so it lasts two frames: 4 fps gives 2/4 s = 500
            // ms, 8 fps gives 250 ms, and the fallback of 2 fps gives 1000 ms, matching the GIF
            // delay.
            if (playSpeed == 500) {
                encoder = new AndroidSequenceEncoder(out, Rational.R(4, 1));
            } else if (playSpeed == 250) {
                encoder = new AndroidSequenceEncoder(out, Rational.R(8, 1));
            } else {
                encoder = new AndroidSequenceEncoder(out, Rational.R(2, 1));
            }

            for (Bitmap bitmap : bitmaps) {
                if (sizePercent != 100) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Scaled sizes are truncated and then reduced to even values, for example
                    // 1001×751 at 50% gives 500×375, then 500×374.
                    int newWidth = (int) (w * ((float) sizePercent / 100));
                    int newHeight = (int) (h * ((float) sizePercent / 100));
                    if (newWidth % 2 != 0) {
                        newWidth--;
                    }
                    if (newHeight % 2 != 0) {
                        newHeight--;
                    }

                    bitmap = AppConfig.scaleBitmap(bitmap, newWidth, newHeight);
                }

                //宽高调整为偶数
                int w = bitmap.getWidth();
                // This second check covers frames left at full size, for example 1081×1921 becomes
                // 1080×1920, so every frame given to the encoder has even width and height.
                int h = bitmap.getHeight();
                boolean doScale = false;
                if (w % 2 != 0) {
                    doScale = true;
                    w--;
                }
                if (h % 2 != 0) {
                    doScale = true;
                    h--;
                }

                if (doScale) {
                    bitmap = AppConfig.scaleBitmap(bitmap, w, h);
                }

                encoder.encodeImage(bitmap);
                encoder.encodeImage(bitmap);
            }
            // The container is finished before the size is read, so the size counts the whole
            // file.
            encoder.finish();

            double fileSizeValueRound = 0.00;
            File outputVideo = new File(videoPath);
            try {
                double fileSizeValue = AppConfig.getFileSize(outputVideo) / (1000.0 * 1000.0);
                fileSizeValueRound = new BigDecimal(fileSizeValue).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            progressDialog.dismiss();

            Message msg = new Message();
            msg.what = 1;
            msg.obj = fileSizeValueRound;
            handler.sendMessage(msg);

            AppConfig.insertMedia(context, true, outputVideo, 0);
            StatService.onEvent(context, "make_video", "生成视频", 1);

        } catch (IOException e) {
            // On failure the handler shows the failure toast and dismisses the dialog.
            e.printStackTrace();
            progressDialog.dismiss();
            handler.sendEmptyMessage(2);
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }

    /**
     * Same encoding as generateVideo but to the fixed share path, with no size report. On success
     * it calls onVideoFinished on this worker thread and then dismisses.
     */
    private void shareVideo() {
        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableFileChannel(shareVideoPath);
            AndroidSequenceEncoder encoder;
            if (playSpeed == 500) {
                encoder = new AndroidSequenceEncoder(out, Rational.R(4, 1));
            } else if (playSpeed == 250) {
                encoder = new AndroidSequenceEncoder(out, Rational.R(8, 1));
            } else {
                encoder = new AndroidSequenceEncoder(out, Rational.R(2, 1));
            }

            for (Bitmap bitmap : bitmaps) {
                if (sizePercent != 100) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    int newWidth = (int) (w * ((float) sizePercent / 100));
                    int newHeight = (int) (h * ((float) sizePercent / 100));
                    if (newWidth % 2 != 0) {
                        newWidth--;
                    }
                    if (newHeight % 2 != 0) {
                        newHeight--;
                    }

                    bitmap = AppConfig.scaleBitmap(bitmap, newWidth, newHeight);
                }

                //宽高调整为偶数
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                boolean doScale = false;
                if (w % 2 != 0) {
                    doScale = true;
                    w--;
                }
                if (h % 2 != 0) {
                    doScale = true;
                    h--;
                }
                if (doScale) {
                    bitmap = AppConfig.scaleBitmap(bitmap, w, h);
                }

                encoder.encodeImage(bitmap);
                encoder.encodeImage(bitmap);
            }
            encoder.finish();

            progressDialog.dismiss();
            if (callback != null) {
                callback.onVideoFinished();
            }
            dismiss();
        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            handler.sendEmptyMessage(2);
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }

    /**
     * Shows the save paths, wires the three speed labels and the size seek bar to playSpeed and
     * sizePercent, and has each of the four action buttons set actionType, prepare the HUD and
     * call startTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dtt);
        ((TextView) findViewById(R.id.gifSavePath)).setText(Html.fromHtml(gifPathText));
        ((TextView) findViewById(R.id.videoSavePath)).setText(Html.fromHtml(videoPathText));

        final TextView manView = findViewById(R.id.man);
        final TextView zhongView = findViewById(R.id.zhong);
        final TextView kuaiView = findViewById(R.id.kuai);
        manView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        zhongView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        kuaiView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // The highlighted label follows playSpeed: 500 marks the middle one, 250 the third, and
        // any other value the first.
        if (playSpeed == 500) {
            manView.setTextColor(Color.parseColor("#cccccc"));
            zhongView.setTextColor(Color.parseColor("#007aff"));
            kuaiView.setTextColor(Color.parseColor("#cccccc"));
        } else if (playSpeed == 250) {
            manView.setTextColor(Color.parseColor("#cccccc"));
            zhongView.setTextColor(Color.parseColor("#cccccc"));
            kuaiView.setTextColor(Color.parseColor("#007aff"));
        } else {
            manView.setTextColor(Color.parseColor("#007aff"));
            zhongView.setTextColor(Color.parseColor("#cccccc"));
            kuaiView.setTextColor(Color.parseColor("#cccccc"));
        }
        manView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSpeed = 1000;
                manView.setTextColor(Color.parseColor("#007aff"));
                zhongView.setTextColor(Color.parseColor("#cccccc"));
                kuaiView.setTextColor(Color.parseColor("#cccccc"));
            }
        });
        zhongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSpeed = 500;
                manView.setTextColor(Color.parseColor("#cccccc"));
                zhongView.setTextColor(Color.parseColor("#007aff"));
                kuaiView.setTextColor(Color.parseColor("#cccccc"));
            }
        });
        kuaiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSpeed = 250;
                manView.setTextColor(Color.parseColor("#cccccc"));
                zhongView.setTextColor(Color.parseColor("#cccccc"));
                kuaiView.setTextColor(Color.parseColor("#007aff"));
            }
        });

        final TextView picSizeView = findViewById(R.id.picSize);
        final SeekBar seekBar = findViewById(R.id.seekBar);
        seekBar.setProgress(sizePercent);
        picSizeView.setText("原图" + sizePercent + "%");
        // Values below 30 snap back to 30. The setProgress call fires this listener again with 30,
        // which then passes and saves. Each change is committed at once, so the next dialog starts
        // at this size.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizePercent = progress;
                if (sizePercent < 30) {
                    seekBar.setProgress(30);
                    sizePercent = 30;
                }
                picSizeView.setText("原图" + sizePercent + "%");
                prefs.edit().putInt("gifSizePercent", sizePercent).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.makeGif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionType = 1;
                // Mode 1 shows a determinate 0–100 ring that the loader callbacks in startTask
                // fill; mode 2 has nothing to load and shows a spinner.
                if (mode == 1) {
                    progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(0);
                } else {
                    progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                }
                progressDialog.show();
                startTask();
            }
        });
        findViewById(R.id.makeVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionType = 2;
                if (mode == 1) {
                    progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(0);
                } else {
                    progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                }
                progressDialog.show();
                startTask();
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionType = 3;
                if (mode == 1) {
                    progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(0);
                } else {
                    progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                }
                progressDialog.show();
                startTask();
            }
        });
        findViewById(R.id.shareVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionType = 4;
                if (mode == 1) {
                    progressDialog.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                    progressDialog.setMaxProgress(100);
                    progressDialog.setProgress(0);
                } else {
                    progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                    progressDialog.setLabel("正在加载资源");
                }
                progressDialog.show();
                startTask();
            }
        });
    }

    /**
     * Called only by the share paths, from the worker thread, after the share file is written.
     */
    public interface ExportCallback {
        void onGifFinished();

        void onVideoFinished();
    }
}
