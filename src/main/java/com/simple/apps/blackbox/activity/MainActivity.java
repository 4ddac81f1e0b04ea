/*
 * Runs the camera screen: a live preview with photo capture (immediate or after a countdown),
 * flash, filter, camera, quality and timer controls, and start/stop of video recording. Recording
 * runs either in RecorderService as a foreground service (the "background" preference, default
 * true), which first releases the camera and closes this activity, or in-process through
 * RecorderFactory on the preview's own camera. mRecordingStatus is the shared switch: it is
 * refreshed from RecorderService.mRecorder in onNewIntent and onResume, and it gates the other
 * controls. Settings are stored in one SharedPreferences file so the preview and recorder start
 * from the last choices. The recorder's timer callbacks stop and restart recording in segments.
 */
package com.simple.apps.blackbox.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.audio.utils.Audio;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.media.utils.AudioRecorderPCM;
import com.simple.apps.blackbox.media.utils.AudioRecorderWAV;
import com.simple.apps.blackbox.media.utils.RecorderFactory;
import com.simple.apps.blackbox.service.RecorderService;
import com.simple.apps.blackbox.utils.AdmobUtils;
import com.simple.apps.blackbox.utils.CommonUtils;
import com.simple.apps.blackbox.utils.DialogUtil;
import com.simple.apps.blackbox.utils.FileUtil;
import com.simple.apps.blackbox.utils.ImageUtil;
import com.simple.apps.blackbox.utils.Logs;
import com.simple.apps.blackbox.widgets.Preview;
import com.simple.apps.blackbox.widgets.VerticalSeekBar;

import java.io.File;
import java.util.Locale;

/**
 * Registered as the recorder's TimerTaskListener only on the in-process path, where
 * startService(boolean) builds mRecorder; the service path does not hand this activity to any
 * recorder.
 */
public class MainActivity extends PermissionActivity implements RecorderFactory.TimerTaskListener {

    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * The quality dialog turns the chosen ordinal into JPEG-style quality as 100 - 10 * ordinal,
     * with DEFAULT (0) mapped to 90. For example, COMPR_70 has ordinal 3, which gives 70. Entries
     * must stay in the same order as R.array.compress, because the dialog index becomes
     * values()[which].
     */
    private enum CompressType {DEFAULT, COMPR_90, COMPR_80, COMPR_70, COMPR_60, COMPR_50, COMPR_40, COMPR_30, COMPR_20, COMPR_10}

    /**
     * TIMER_xx entries count down once before a capture. TIMER_PER_xx entries also count down, and
     * then captureRunnable taps CoverView again, so captures repeat. The order must match
     * R.array.timer, because the dialog index is mapped through values()[which] and the current
     * ordinal is preselected.
     */
    private enum TimerType {DEFAULT, TIMER_03, TIMER_05, TIMER_07, TIMER_10, TIMER_PER_01, TIMER_PER_02, TIMER_PER_03, TIMER_PER_05, TIMER_PER_07, TIMER_PER_10}

    /**
     * Chosen through the btnHigh dialog by index, so its order must match R.array.high.
     */
    private enum HighType {DEFAULT, HIGH}

    /**
     * Opened in onCreate under the name package + "_preferences". Every setting read and write in
     * this class goes through it.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Current flash toggle, saved under "flash" on each change and on each record press.
     */
    private boolean mFlash = false;
    /**
     * Camera id, 0 or 1. It is stored as a string under "cameras", which is why onCreate parses it
     * with Integer.parseInt.
     */
    private int mSwitch = 0;
    /**
     * Holds the in-process recorder only when "background" is false. It is null on the service
     * path and after stopService.
     */
    private RecorderFactory mRecorder = null;
    /**
     * Built in onResume by setOrientationEvent, then disabled and set to null in onPause and
     * onDestroy. The listener's callback checks it for null so that late events are ignored.
     */
    private OrientationEventListener mOrientationEventListener;
    /**
     * Set true at the start of startService and false in stopService. onNewIntent and onResume
     * overwrite it from the service's static recorder. While it is true, the secondary buttons
     * refuse to act, the countdown is skipped, and repeating captures stop.
     */
    private boolean mRecordingStatus = false;
    /**
     * An in-process start asked for before onResume has opened the camera.
     */
    private boolean mStartOnResume = false;
    /**
     * A partial wake lock acquired by onWakeLock. It is released before each re-acquire and in
     * onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * The thumbnail currently shown in imgPic. The previous bitmap is recycled before a new one
     * replaces it, so only one decoded thumbnail is held at a time.
     */
    private Bitmap thumb = null;
    /**
     * Filter names picked by dialog index, so their order must match R.array.filter. Index 0 is
     * preselected when the preview reports no filter.
     */
    private final String[] mFilters = {"none", "aqua", "blackboard", "mono", "negative", "posterize", "sepia", "solarize", "whiteboard"};
    private TimerType mTimerType = TimerType.DEFAULT;
    /**
     * Delay in milliseconds before the service launches on the non-first-launch path, for example
     * after onNewIntent or onTimerTaskResume.
     */
    public static final int START_TIME = 2 * 1000;
    /**
     * Display rotation in quarter turns (0 to 3), written by startService just before recording
     * begins.
     */
    public static int rotation;

    /**
     * Posted by a CoverView tap once the countdown ends. It hides the countdown, saves the current
     * preview frame, and then shows its thumbnail and file size. For TIMER_PER_* types, when not
     * recording, it taps CoverView again, so capture, countdown and capture keep chaining. The
     * chain stops when the timer type changes, when recording starts, or when onPause removes the
     * pending runnable.
     */
    Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            // The countdown digits live inside this parent, so hiding the parent clears them
            // before the frame is saved.
            View layout = (View) findViewById(R.id.txtCnt).getParent();
            layout.setVisibility(View.GONE);

            Preview preview = (Preview) findViewById(R.id.Preview);
            preview.savePrevImg(new Preview.ImageSavingListener() {
                @Override
                public void OnDone(String path) {
                    Bitmap bitmap = ImageUtil.getThumbnail(MainActivity.this, path);

                    // A null thumbnail (for example, a file that failed to decode) leaves the old
                    // thumbnail on screen and also ends the repeat chain, because the re-tap sits
                    // inside this block.
                    if (bitmap != null) {
                        if (thumb != null && !thumb.isRecycled()) {
                            thumb.recycle();
                            thumb = null;
                            System.gc();
                        }
                        thumb = bitmap;

                        ImageView im = (ImageView) findViewById(R.id.imgPic);
                        im.setImageBitmap(thumb);

                        TextView txtSize = (TextView) findViewById(R.id.txtSize);
                        txtSize.setText(CommonUtils.getFileSizeStr(new File(path).length()));

                        View imgLayout = (View) findViewById(R.id.imgLayout).getParent();
                        imgLayout.setVisibility(View.VISIBLE);

                        // While recording, repeated captures stop here and no next countdown is
                        // scheduled.
                        if (mRecordingStatus == true)
                            return;

                        // DEFAULT and the one-shot TIMER_xx values match no case, so they capture
                        // exactly once per tap.
                        switch (mTimerType) {
                            case TIMER_PER_01:
                            case TIMER_PER_02:
                            case TIMER_PER_03:
                            case TIMER_PER_05:
                            case TIMER_PER_07:
                            case TIMER_PER_10:
                                View view = findViewById(R.id.CoverView);
                                onClick(view);
                                break;
                        }
                    }
                }
            });
        }
    };
    private CompressType mCompressType = CompressType.DEFAULT;
    private HighType mHighType = HighType.DEFAULT;

    /**
     * Both paths are fixed when the activity instance is constructed, so every audio recording
     * made by this instance writes to the same file names.
     */
    private final String mPCMFilePath = FileUtil.getExtDir() + File.separator + String.valueOf(System.currentTimeMillis()) + ".pcm";
    private final String mWAVFilePath = FileUtil.getExtDir() + File.separator + String.valueOf(System.currentTimeMillis()) + ".wav";
    private AudioRecorderPCM mPCMRecorder;
    private AudioRecorderWAV mWAVRecorder;
    private Audio mAudio;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logs.e("onCreate");
        // isHidden comes from the base class and is forced to true here, so the check below always
        // passes and setSystemUiHider runs.
        isHidden = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseAnalytics.getInstance(this);
        // The ads SDK is initialized on every creation, before the AdmobUtils calls below request
        // anything.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (isHidden == true) {
            setSystemUiHider();
        }

        //초기화
        mPrefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The preview opens with the saved camera and flash, so both toggles start from them.
        mFlash = mPrefs.getBoolean("flash", false);
        // Integer.parseInt throws NumberFormatException if "cameras" ever holds a non-numeric
        // string. The writes in this class always store String.valueOf(mSwitch).
        mSwitch = Integer.parseInt(mPrefs.getString("cameras", "0"));

        onWakeLock();

        // Set when a service-origin intent started recording, so the ad and network checks below
        // are skipped.
        boolean serviceRun = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The SERVICE_RUN extra chooses the path. "TRUE" is handled like a new intent, which
            // toggles recording. Any other non-null value stops the service, closes the screen and
            // shows a full-screen ad. A missing extra means a normal launch.
            String run = intent.getStringExtra("SERVICE_RUN");
            if (run != null) {
                if ("TRUE".equals(run)) {
                    // Called directly so that first launch and a relaunch share the same toggle
                    // logic in onNewIntent.
                    onNewIntent(intent);
                    serviceRun = true;
                } else {
                    stopService();
                    finish();

                    AdmobUtils.showFullAdver(this, true);
                    // Returns before the touch listeners are wired, because the activity is
                    // already finishing.
                    return;
                }
            }
        }

        //광고
        if (!AdmobUtils.hasAdver(getApplicationContext())) {
            if (serviceRun == false && !AdmobUtils.hasAdver(getApplicationContext())) {
                // With a network, AdmobUtils.connect may hand back a URL; one starting with "http"
                // is passed to goNoti with the translate message.
                if (isConnectedNetwork(this)) {
                    AdmobUtils.connect(MainActivity.this, new AdmobUtils.ConnectListener() {
                        @Override
                        public void onFinish(String url) {
                            if (url != null && !"".equals(url)) {
                                if (url.startsWith("http"))
                                    if (goNoti(R.string.popup_msg_translate, url))
                                        return;

                                if ("Y".equals(loadString("agree")))
                                    return;
                            }
                        }
                    });
                } else {
                    // With no network, this non-cancelable dialog offers only OK, which closes the
                    // activity.
                    AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                    ab.setTitle(R.string.popup_title_noti);
                    ab.setMessage(R.string.popup_msg_network);
                    ab.setCancelable(false);
                    ab.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dlg = ab.create();
                    if (dlg != null)
                        dlg.show();
                }
            }
        }

        final Preview preview = (Preview) findViewById(R.id.Preview);
        int[] layouts = {R.id.CoverView, R.id.ControlView};
        // Both overlay views sit above the preview. Each touch goes first to the preview for its
        // own gestures, and the activity's onTouchEvent then decides whether the touch is
        // consumed.
        for (int lay : layouts) {
            View layout = findViewById(lay);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    preview.onTouchEvent(event);
                    return MainActivity.this.onTouchEvent(event);
                }
            });
            if (lay == R.id.CoverView) {
                // A long press on the cover runs the same focus request as btnFocus.
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        View view = findViewById(R.id.btnFocus);
                        onClick(view);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logs.e("onNewIntent");
        // Status is rebuilt from the service's static recorder; if there is no recorder, the state
        // is treated as not recording.
        mRecordingStatus = false;
        RecorderFactory rec = RecorderService.mRecorder;
        if (rec != null)
            mRecordingStatus = rec.mRecordingStatus;
        // Each new intent toggles recording: it starts when idle and stops when already recording.
        if (!mRecordingStatus) {
            onWakeLock();

            // In process the recorder needs the camera, which onResume opens next.
            if (mPrefs.getBoolean("background", true))
                startService();
            else
                mStartOnResume = true;
        } else {
            stopService();
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        Logs.e("onResume");
        // Recomputed the same way as in onNewIntent. This overwrites any value left from before
        // the pause.
        mRecordingStatus = false;
        RecorderFactory rec = RecorderService.mRecorder;
        if (rec != null)
            mRecordingStatus = rec.mRecordingStatus;
        // If the service is still recording when the screen returns, resuming counts as a stop
        // request: the service stops, the screen closes, and a toast and an ad are shown.
        if (mRecordingStatus) {
            stopService();
            finish();

            Toast.makeText(this, R.string.toast_msg_stop, Toast.LENGTH_SHORT).show();
            AdmobUtils.showFullAdver(this, true);
        } else {
            /**
             * 카메라 방향 전환시 처리
             */
            setOrientationEvent();

            final Preview preview = (Preview) findViewById(R.id.Preview);
            preview.setPreviewType(Preview.PREVIEW_TYPE.CAMERA);

            //Exposure Bar
            if (preview.getExposureSeekBar() == null) {
                SeekBar exposureSeekBar = (SeekBar) findViewById(R.id.SeekBarExposure);
                Drawable bar_drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progress_drawable);
                exposureSeekBar.setProgressDrawable(bar_drawable);
                Drawable thumb_drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_exposure_white_48dp);
                exposureSeekBar.setThumb(thumb_drawable);

                preview.setExposureSeekBar(exposureSeekBar);
            }
            //Zoom Bar
            if (preview.getZoomSeekBar() == null) {
                VerticalSeekBar zoomSeekBar = (VerticalSeekBar) findViewById(R.id.SeekBarZoom);
                preview.setZoomSeekBar(zoomSeekBar);
            }

            // Posted so that it runs after layout, when the parent's width and height are
            // measured. The preview size is turned to portrait (smaller side as width) and scaled
            // to fit the parent. For example, a parent of 1080x2046 (nav bar included) with a
            // 1920x1080 preview becomes 1080x1920: scale = min(1080/1080, 2046/1920) = 1, so the
            // view is 1080x1920, pinned to the top.
            preview.post(new Runnable() {
                @Override
                public void run() {
                    final Camera camera = preview.getCamera();
                    if (camera != null) {
                        int previewWidth = ((View) preview.getParent()).getWidth();
                        int previewHeight = ((View) preview.getParent()).getHeight();

                        // With on-screen navigation keys, the nav bar height is added, so the fit
                        // uses the taller area.
                        if (CommonUtils.hasSoftKeys(MainActivity.this))                             //소프트웨어 버튼
                            previewHeight += CommonUtils.getNavigationBarHeight(MainActivity.this); //소프트웨어 버튼 길이

                        Camera.Size previewSize = null;
                        try {
                            previewSize = camera.getParameters().getPreviewSize();
                            // A missing size or a zero dimension clears previewSize, so no resize
                            // happens. If getParameters throws, previewSize stays null and the
                            // resize is also skipped.
                            if (previewSize != null
                                    && previewSize.width != 0
                                    && previewSize.height != 0) {
                                int min = Math.min(previewSize.width, previewSize.height);
                                int max = Math.max(previewSize.width, previewSize.height);
                                previewSize.width = min;
                                previewSize.height = max;
                            } else {
                                previewSize = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (previewSize != null) {
                            // Taking the smaller of the two ratios keeps the whole preview inside
                            // the area and preserves its aspect ratio.
                            float scale = Math.min((float) previewWidth / previewSize.width, (float) previewHeight / previewSize.height);

                            previewWidth = (int) (previewSize.width * scale);
                            previewHeight = (int) (previewSize.height * scale);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();
                            params.width = previewWidth;
                            params.height = previewHeight;
                            params.gravity = Gravity.TOP;
                            preview.setLayoutParams(params);
                        }
                    }
                }
            });

            // The camera released in onPause is opened again here. Any deferred in-process start
            // must wait until after this call.
            preview.surfaceCreated(preview.getSurfaceHolder());
            // Consumes the start that onNewIntent deferred, now that the camera exists.
            if (mStartOnResume) {
                mStartOnResume = false;
                startService();
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // captureRunnable is a field set at construction and never cleared, so this block always
        // runs: the countdown is hidden and a pending capture is cancelled.
        if (captureRunnable != null) {
            View layout = (View) findViewById(R.id.txtCnt).getParent();
            layout.setVisibility(View.GONE);

            m_CommonHandler.removeCallbacks(captureRunnable);
        }
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }

        Preview preview = (Preview) findViewById(R.id.Preview);
        // Gives up the camera whenever the screen is not in front; onResume reopens it.
        preview.releasCamera();

        super.onPause();
    }

    public void onClick(View v) {
        final Preview preview = (Preview) findViewById(R.id.Preview);
        switch (v.getId()) {
            case R.id.btnFlash: {
                // The flash toggle is saved immediately, so the next launch starts with it.
                mFlash = !mFlash;
                preview.setCameraFlash(mFlash);

                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean("flash", mFlash);
                edit.commit();
            }
            break;

            case R.id.btnFilter: {
                // Finds the current filter's index so the dialog can preselect it. A null filter
                // preselects index 0 on the first pass. If the current name matches no entry, the
                // loop ends without a dialog. The inner break leaves only the for loop.
                for (int i = 0; i < mFilters.length; i++) {
                    String filter = preview.getCameraFilter();
                    if (filter == null || mFilters[i].equals(filter)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                .setTitle(R.string.popup_title_select_filter)
                                .setSingleChoiceItems(R.array.filter, filter == null ? 0 : i, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        preview.setCameraFilter(mFilters[which]);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.btn_name_cancel, null);
                        alert.show();
                        break;
                    }
                }
            }
            break;

            case R.id.btnFocus: {
                preview.setCameraFocus(null);
            }
            break;

            // Hides the last thumbnail, converts the timer type to seconds, shows one digit per
            // second, and captures after cnt seconds. For example, TIMER_05 gives cnt=5: the loop
            // posts "5" at 0 ms, "4" at 1000 ms, and so on down to "1" at 4000 ms; the capture is
            // posted at 5000 ms.
            case R.id.CoverView: {
                View imgLayout = (View) findViewById(R.id.imgLayout).getParent();
                imgLayout.setVisibility(View.GONE);

                int cnt = 0;
                switch (mTimerType) {
                    case TIMER_PER_01:
                        cnt = 1;
                        break;

                    case TIMER_PER_02:
                        cnt = 2;
                        break;

                    case TIMER_PER_03:
                    case TIMER_03:
                        cnt = 3;
                        break;

                    case TIMER_PER_05:
                    case TIMER_05:
                        cnt = 5;
                        break;

                    case TIMER_PER_07:
                    case TIMER_07:
                        cnt = 7;
                        break;

                    case TIMER_PER_10:
                    case TIMER_10:
                        cnt = 10;
                        break;

                    case DEFAULT:
                        cnt = 0;
                        break;
                }
                // While recording, the capture happens at once with no countdown.
                if (mRecordingStatus == true)
                    cnt = 0;
                if (cnt > 0) {
                    final TextView txtCnt = (TextView) findViewById(R.id.txtCnt);
                    View layout = (View) txtCnt.getParent();
                    layout.setVisibility(View.VISIBLE);

                    for (int i = cnt - 1, j = 0; i >= 0; i--, j++) {
                        final int current = i + 1;
                        m_CommonHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txtCnt.setText(String.valueOf(current));
                            }
                        }, 1000 * j);
                    }
                }
                // When cnt is 0 the capture is posted with no delay, and the countdown layout
                // stays hidden.
                m_CommonHandler.postDelayed(captureRunnable, 1000 * cnt);
            }
            break;

            case R.id.btnRec: {
                // Camera, flash, filter, zoom and exposure are saved on every record press,
                // whether the press starts or stops recording.
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putString("cameras", String.valueOf(mSwitch));
                edit.putBoolean("flash", mFlash);
                edit.putString("filter", preview.getCameraFilter());
                edit.putInt("zoom", preview.getCameraZoom());
                edit.putInt("exposure", preview.getCameraExposure());
                edit.commit();

                if (mRecordingStatus == true) {
                    stopService();
                } else {
                    // Resets the saved "duration" from the "time" setting before each new
                    // recording.
                    initDuration();

                    // firstlaunch=true means the service path launches with no START_TIME delay.
                    startService(true);
                    Toast.makeText(this, R.string.toast_msg_start, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            default: {
                // All secondary controls are refused while recording, with a notice dialog.
                if (mRecordingStatus == true) {
                    DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_msg_unusable);
                    return;
                }

                switch (v.getId()) {
                    case R.id.btnSwitch: {
                        // Switches between ids 0 and 1: a current id of 0 becomes 1, and any other
                        // id becomes 0.
                        mSwitch = 0;
                        if (preview.getCameraId() == 0)
                            mSwitch = 1;
                        preview.setCameraId(mSwitch);

                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putString("cameras", String.valueOf(mSwitch));
                        edit.commit();
                    }
                    break;

                    case R.id.btnOpen: {
                        Intent intent = new Intent(getApplicationContext(), MultiVideoSelectorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    break;

                    case R.id.btnPic: {
                        // Takes a full picture. When it is saved, the thumbnail is replaced just
                        // as in captureRunnable, but this path starts no repeat chain.
                        final View imgLayout = findViewById(R.id.imgLayout);
                        View layout = (View) imgLayout.getParent();
                        layout.setVisibility(View.GONE);

                        preview.takePicture(new Preview.ImageSavingListener() {
                            @Override
                            public void OnDone(String path) {
                                Bitmap bitmap = ImageUtil.getThumbnail(MainActivity.this, path);

                                if (bitmap != null) {
                                    if (thumb != null && !thumb.isRecycled()) {
                                        thumb.recycle();
                                        thumb = null;
                                        System.gc();
                                    }
                                    thumb = bitmap;

                                    if (thumb != null && !thumb.isRecycled()) {
                                        ImageView im = (ImageView) findViewById(R.id.imgPic);
                                        im.setImageBitmap(thumb);

                                        TextView txtSize = (TextView) findViewById(R.id.txtSize);
                                        txtSize.setText(CommonUtils.getFileSizeStr(new File(path).length()));

                                        View layout = (View) imgLayout.getParent();
                                        layout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                    break;

                    case R.id.btnPref: {
                        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    break;

                    case R.id.imgPic: {
                        if (preview != null) {
                            Intent intent = new Intent(getApplicationContext(), MultiPhotoSelectorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }
                    break;

                    case R.id.btnShare: {
                        // The share text is the app name (line breaks replaced by spaces) plus a
                        // Play Store link built from the package name. Locale.US keeps the
                        // formatting independent of the device language.
                        CommonUtils.sendMessage(this, String.format(Locale.US, "[%s]\nhttps://play.google.com/store/apps/details?id=%s", getResources().getString(R.string.app_name).replace("\n", " "), getPackageName()));
                    }
                    break;

                    /**
                     * 타이머 선택
                     */
                    case R.id.btnTimer: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                .setTitle(R.string.popup_title_select_timer)
                                .setSingleChoiceItems(R.array.timer, mTimerType.ordinal(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mTimerType = TimerType.values()[which];
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.btn_name_cancel, null);
                        alert.show();
                    }
                    break;

                    /**
                     * 품질 조정
                     */
                    case R.id.btnQuality: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                .setTitle(R.string.popup_title_select_compress)
                                .setSingleChoiceItems(R.array.compress, mCompressType.ordinal(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mCompressType = CompressType.values()[which];

                                        // Example: COMPR_40 has ordinal 6, so quality = 100 - 60 =
                                        // 40. DEFAULT would give 100, which is capped to 90.
                                        int quality = 100 - (mCompressType.ordinal() * 10);
                                        if (quality == 100)
                                            quality = 90;
                                        preview.setQuality(quality);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.btn_name_cancel, null);
                        alert.show();
                    }
                    break;

                    /**
                     * 최고 화질
                     */
                    case R.id.btnHigh: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                .setTitle(R.string.popup_title_select_high)
                                .setSingleChoiceItems(R.array.high, mHighType.ordinal(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mHighType = HighType.values()[which];
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.btn_name_cancel, null);
                        alert.show();
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Copies the "time" setting, which is stored as a string, into the int "duration". It runs
     * before each start and inside every stopService. A non-numeric "time" makes parseInt throw.
     */
    public void initDuration() {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("duration", Integer.parseInt(mPrefs.getString("time", "0")));
        edit.commit();
    }

    private void startService() {
        startService(false);
    }

    /**
     * Marks recording as on before either path runs, so the rest of the UI already treats the
     * state as recording.
     */
    private void startService(final boolean firstlaunch) {
        mRecordingStatus = true;

        // The Surface ROTATION_* constants are 0 to 3, so every case stores the same value as rot.
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        switch (rot) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;

            case Surface.ROTATION_90:
                rotation = 1;
                break;

            case Surface.ROTATION_180:
                rotation = 2;
                break;

            case Surface.ROTATION_270:
                rotation = 3;
                break;

            default:
                rotation = rot;
                break;
        }

        // Background mode releases the camera and media player so the service can open them, posts
        // the service start (at once, or after START_TIME), and closes this activity.
        if (mPrefs.getBoolean("background", true)) {
            Preview preview = (Preview) findViewById(R.id.Preview);
            if (preview != null) {
                preview.releasCamera();
                preview.releaseMediaPlayer();
            }

            m_CommonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), RecorderService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android O onward, a service started this way must be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent);
                    else
                        startService(intent);
                }
            }, firstlaunch == true ? 0 : START_TIME);
            finish();
        } else {
            // A second recorder is not created while one is already recording. The status follows
            // start()'s result, so a failed start leaves it false.
            if (mRecorder == null || mRecorder.mRecordingStatus == false) {
                Preview preview = (Preview) findViewById(R.id.Preview);
                mRecorder = RecorderFactory.getInstance(this, preview.getCamera(), preview.getSurfaceHolder(), RecorderFactory.RecorderType.VIDEO);
                mRecorder.setTimerTaskListener(this);
                mRecordingStatus = mRecorder.start();
            }
        }
    }

    private void stopService() {
        // This always stops RecorderService, even when only the in-process recorder ran. Stopping
        // a service that is not running has no effect.
        mRecordingStatus = false;

        initDuration();
        // After an in-process recording, the preview reconnects to the camera the recorder was
        // using.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            Preview preview = (Preview) findViewById(R.id.Preview);
            preview.reconnectCamera();
        }
        stopService(new Intent(getApplicationContext(), RecorderService.class));
    }

    /**
     * Called by the recorder when its timer ends, on the timer's thread; the work runs on the main
     * thread. This stops recording the same way a button press does, but keeps the remaining
     * duration, so the next segment counts it down further.
     */
    @Override
    public void onTimerTaskFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stopService calls initDuration, which resets "duration" from "time". So the
                // value is read first and written back afterwards.
                int duration = mPrefs.getInt("duration", 0);
                stopService();
                mPrefs.edit().putInt("duration", duration).commit();
            }
        });
    }

    /**
     * Called by the recorder to start again, on the timer's thread like onTimerTaskFinish. This
     * goes through the non-first-launch path, so background mode waits START_TIME.
     */
    @Override
    public void onTimerTaskResume() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startService();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The picked URI is turned into a file path, with a video-specific lookup as fallback, and
        // opened in any video viewer. If no viewer is installed, the exception is caught and
        // nothing opens.
        if (requestCode == 3) {
            Uri uri = data.getData();
            if (uri != null) {
                String path = CommonUtils.getPath(getApplicationContext(), uri);
                if (path == null)
                    path = CommonUtils.getVideoPath(getApplicationContext(), uri);

                if (path != null) {
                    try {
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        it.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the base class's isExit is set, back stops recording and shows a stop toast if
            // recording was active. The key still goes on to super.
            if (isExit == true) {
                boolean recording = mRecordingStatus;
                stopService();

                if (recording == true)
                    Toast.makeText(this, R.string.toast_msg_stop, Toast.LENGTH_SHORT).show();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            onClick(findViewById(R.id.btnRec));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            onClick(findViewById(R.id.btnFocus));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("Wakelock")
    @Override
    public void onDestroy() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
        // The wake lock is released only if still held; dropping the reference lets onWakeLock
        // start fresh later.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        Preview preview = (Preview) findViewById(R.id.Preview);
        if (preview != null) {
            preview.releasCamera();
            preview.releaseMediaPlayer();
        }
        super.onDestroy();
    }

    /**
     * 카메라 방향 전환시 처리
     */
    private void setOrientationEvent() {
        // Sorts the device angle into four sectors. For example, 100° falls in 45–134 and becomes
        // 2. 350° or 10° become 1. The unknown reading (-1, device lying flat) also falls through
        // to 1.
        mOrientationEventListener = new OrientationEventListener(this) {
            private int mOrientation = -1;
            private int mPreviousIdx = -1;

            @Override
            public void onOrientationChanged(int degree) {
                if (mOrientationEventListener == null) {
                    return;
                } else {
                    if (degree >= 45 && degree < 135) {
                        mOrientation = 2;
                        Logs.i("Orientation = " + degree + ", INVERSE LAND_SCAPE");//2
                    } else if (degree >= 135 && degree < 225) {
                        mOrientation = 3;
                        Logs.i("Orientation = " + degree + ", INVERSE PORTRAIT");//3
                    } else if (degree >= 225 && degree < 315) {
                        mOrientation = 0;
                        Logs.i("Orientation = " + degree + ", LAND_SCAPE");     //0
                    } else {
                        mOrientation = 1;
                        Logs.i("Orientation = " + degree + ", PORTRAIT");       //1
                    }

                    // The first UI update is delayed
                    if (mPreviousIdx == -1) {
                        m_CommonHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UIChanged();
                            }
                        }, 2000);
                    } else {
                        UIChanged();
                    }
                }
            }

            private void UIChanged() {
                // Rotates the controls only when the sector actually changes.
                if (mOrientation != -1 && mOrientation != mPreviousIdx) {
                    int[] ids = {R.id.btnFlash, R.id.btnFilter, R.id.btnSwitch, R.id.btnFocus, R.id.imgLayout, R.id.btnOpen,
                            R.id.txtCnt, R.id.btnPic, R.id.btnShare, R.id.btnTimer, R.id.btnQuality, R.id.btnHigh, R.id.btnRec, R.id.btnPref};
                    for (int i = 0; i < ids.length; i++) {
                        try {
                            View v = findViewById(ids[i]);

                            // Starting angle
                            float startDegree = (mOrientation % 2 == 0) ? 0.f : 90.0f;
                            // Ending angle
                            float endDegree = (mOrientation % 2 == 0) ? 90.0f : 0.0f;

                            RotateAnimation ra = new RotateAnimation(startDegree, endDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            ra.setDuration(250);
                            ra.setFillAfter(true);
                            // Ids with no view in the layout are skipped.
                            if (v != null)
                                v.startAnimation(ra);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    mPreviousIdx = mOrientation;
                }
            }
        };

        if (mOrientationEventListener != null)
            mOrientationEventListener.enable();
    }

    @SuppressLint({"Wakelock", "InvalidWakeLockTag"})
    private void onWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Any held lock is released before a new one is acquired, so repeated calls from onCreate
        // and onNewIntent keep only one lock.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }

        if (pm != null) {
            // A partial lock keeps the CPU running with the screen off. It has no timeout and is
            // held until onDestroy or the next call here.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartWakeLock");
            mWakeLock.acquire();
        }
    }

    void startAudioRecorder() {
        // Volume keys now adjust the voice-call stream while the library's recorder runs.
        // stopAudioRecorder then passes it the fixed WAV path.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mAudio = new Audio(getApplicationContext(), null);
        if (mAudio != null)
            mAudio.startRec();
    }

    void stopAudioRecorder() {
        if (mAudio != null)
            mAudio.stopRec(mWAVFilePath, true);
    }

    void startPCMRecorder() {
        // The output path is set before prepare and start. stopPCMRecorder releases the recorder
        // first and then converts the PCM file into the WAV path.
        mPCMRecorder = AudioRecorderPCM.getInstanse();
        mPCMRecorder.setOutputFile(mPCMFilePath);

        if (mPCMRecorder != null) {
            mPCMRecorder.prepare();
            mPCMRecorder.start();
        }
    }

    void stopPCMRecorder() {
        if (mPCMRecorder != null) {
            mPCMRecorder.release();
            mPCMRecorder.convert(mWAVFilePath, false);
        }
    }

    void startWAVRecorder() {
        // Same order as the PCM recorder, but it writes the WAV path directly, so stopping needs
        // only a release.
        mWAVRecorder = AudioRecorderWAV.getInstanse(false);
        mWAVRecorder.setOutputFile(mWAVFilePath);

        if (mWAVRecorder != null) {
            mWAVRecorder.prepare();
            mWAVRecorder.start();
        }
    }

    void stopWAVRecorder() {
        if (mWAVRecorder != null) {
            mWAVRecorder.release();
        }
    }

    /**
     * From Marshmallow onward the active network is checked first; the code then scans all
     * networks. A network counts only if it is Wi-Fi, WiMAX, mobile or mobile DUN, and is
     * available, connecting and in the CONNECTED state.
     */
    public static boolean isConnectedNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        int networkType = activeNetwork.getType();
                        if (networkType == ConnectivityManager.TYPE_WIFI ||
                                networkType == ConnectivityManager.TYPE_WIMAX ||
                                networkType == ConnectivityManager.TYPE_MOBILE ||
                                networkType == ConnectivityManager.TYPE_MOBILE_DUN) {
                            if (activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting()) {
                                if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                NetworkInfo[] networks = manager.getAllNetworkInfo();
                if (networks != null) {
                    for (int i = 0; i < networks.length; i++) {
                        int networkType = networks[i].getType();
                        if (networkType == ConnectivityManager.TYPE_WIFI ||
                                networkType == ConnectivityManager.TYPE_WIMAX ||
                                networkType == ConnectivityManager.TYPE_MOBILE ||
                                networkType == ConnectivityManager.TYPE_MOBILE_DUN) {
                            if (networks[i].isAvailable() && networks[i].isConnectedOrConnecting()) {
                                if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing ConnectivityManager or any thrown exception returns true, so onCreate shows
        // the no-network dialog only when the lookup succeeded and found nothing.
        return true;
    }
}
