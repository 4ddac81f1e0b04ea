/*
 * Shows AdMob ads and checks a remote update list, sharing state through the static admobView
 * field and the <package>_preferences SharedPreferences file. makeAdver places one shared banner
 * in an activity's admob_bottom container, and showFullAdver loads an interstitial no more than
 * hourly unless forced. Creating either ad first asks hasAdver, which swaps in the developer unit
 * IDs in developer mode and otherwise blocks ads for the rest of any day on which an ad click kept
 * the user away for over five seconds. That click is recorded by the listener from
 * getAdverListener, which also tears the banner down. connect fetches the JSON list on a worker
 * thread, falls back to stored text, then on the UI thread may prompt for an update or an app
 * install before reporting to a ConnectListener.
 */
package com.simple.apps.blackbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.simple.apps.blackbox.R;
import com.simple.apps.blackbox.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdmobUtils {

    /**
     * ADMOB_ID1 serves the interstitial and ADMOB_ID2 the banner. Because these fields are static
     * and not final, hasAdver and showFullAdver overwrite both with the DEV_ values for the rest
     * of the process once developer mode is on.
     */
    public static String ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000001";
    public static String ADMOB_ID2 = "ca-app-pub-0000000000000000/0000000002";
    /**
     * Where connect downloads the JSON that it parses into AdmobList.
     */
    public static String ADMOB_URL = "https://dl.dropboxusercontent.com/s/placeholder/update.html";

    public static String DEV_ADMOB_ID1 = "ca-app-pub-0000000000000000/0000000003";
    public static String DEV_ADMOB_ID2 = "ca-app-pub-0000000000000000/0000000004";

    /**
     * Boolean preference key, written here by setDevMode. When true, click-based suppression and
     * the hourly interstitial limit are skipped.
     */
    public static String KEY_DEV_MODE = "DEV_MODE";

    /**
     * The one banner shared across activities: makeAdver creates or moves it, while the failure
     * listener in makeAdver and onDestroy destroy it and reset it to null.
     */
    public static AdView admobView;

    /**
     * Loads an interstitial with ADMOB_ID1, which the listener shows from onAdLoaded, so nothing
     * appears until the load succeeds. Returns without loading when CommonUtils.hasGingerbread()
     * is false or hasAdver suppresses ads; the extra requests a maximum content rating of G.
     */
    public static void showAdmob(final Activity activity, final OnAdLoadedListener listener) {
        if (!CommonUtils.hasGingerbread()) {
            return;
        }
        if (hasAdver(activity)) {
            return;
        }
        try {
            InterstitialAd interstitialAds = new InterstitialAd(activity);
            interstitialAds.setAdUnitId(ADMOB_ID1);
            interstitialAds.setAdListener(getAdverListener(activity, listener, interstitialAds));

            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            interstitialAds.loadAd(adRequest);
        } catch (NoClassDefFoundError ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Builds a banner with ADMOB_ID2 and starts its load, but does not attach it to any layout.
     * Returns null when CommonUtils.hasGingerbread() is false or ads are suppressed.
     */
    public static AdView initAdmob(final Activity activity, final OnAdLoadedListener listener) {
        if (!CommonUtils.hasGingerbread()) {
            return null;
        }
        if (hasAdver(activity)) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setAdUnitId(ADMOB_ID2);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(getAdverListener(activity, listener));

        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * The first call creates the banner; later calls detach it from its old parent first, because
     * a View with a parent cannot be added again, and give it a listener for this activity and its
     * container. The container is only made visible once a load succeeds or the banner is reused.
     */
    public static void makeAdver(final Activity activity) {
        // Resumes a banner kept from an earlier activity before it is reattached here.
        onResume();
        try {
            final LinearLayout admobBtm = (LinearLayout) activity.findViewById(R.id.admob_bottom);
            if (admobBtm != null) {
                OnAdLoadedListener loadedListener = new OnAdLoadedListener() {
                    @Override
                    public void OnAdLoaded() {
                        admobBtm.setVisibility(View.VISIBLE);
                        activity.onWindowFocusChanged(true);
                    }

                    @Override
                    public void OnAdFailed() {
                        // The failed banner leaves its container, and clearing the field makes
                        // the next makeAdver build a fresh banner.
                        if (admobView != null) {
                            admobBtm.removeView(admobView);
                            admobView.destroy();
                            admobView = null;
                        }
                    }
                };
                // initAdmob can still return null, which is why the add below is guarded.
                if (admobView == null) {
                    admobView = initAdmob(activity, loadedListener);
                } else {
                    // The reused banner's listener still refers to the previous activity's
                    // container, so it is replaced with one bound to this activity.
                    admobView.setAdListener(getAdverListener(activity, loadedListener));
                    // No new load is requested for a reused banner, so its new container is shown
                    // at once instead of waiting for onAdLoaded.
                    if (admobView != null && admobView.getParent() != null) {
                        admobBtm.setVisibility(View.VISIBLE);
                        ((ViewGroup) admobView.getParent()).removeView(admobView);
                    }
                }
                if (admobView != null) {
                    admobBtm.addView(admobView);
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * onResume, onPause and onDestroy forward lifecycle calls to the shared banner and do nothing
     * when none exists.
     */
    public static void onResume() {
        if (admobView != null) {
            admobView.resume();
        }
    }

    public static void onPause() {
        if (admobView != null) {
            admobView.pause();
        }
    }

    /**
     * Hides the container, then detaches and destroys the banner. Errors are swallowed, so the
     * field is still cleared and the next makeAdver builds a new banner.
     */
    public static void onDestroy() {
        if (admobView != null) {
            try {
                if (admobView.getParent() != null) {
                    ((ViewGroup) admobView.getParent()).setVisibility(View.GONE);
                    ((ViewGroup) admobView.getParent()).removeView(admobView);
                }
                admobView.destroy();
            } catch (Exception ingore) {
            }
            admobView = null;
        }
    }

    // True when ads are suppressed for today (an ad was clicked earlier today).
    public static boolean hasAdver(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Developer mode replaces both static IDs with the dev units as a side effect and never
        // suppresses ads.
        boolean devMode = prefs.getBoolean(KEY_DEV_MODE, false);
        if (devMode) {
            ADMOB_ID1 = DEV_ADMOB_ID1;
            ADMOB_ID2 = DEV_ADMOB_ID2;
            return false;
        }
        Date date = new Date();
        // Today as a yyyyMMdd number, so it equals receivedDate only on the local calendar day
        // onAdClosed stored; the default 0 never matches.
        long currentDate = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date));
        long receiveDate = prefs.getLong("receivedDate", 0);
        if (receiveDate == currentDate) {
            // Suppression also tears down any banner already on screen.
            onDestroy();
            return true;
        }
        return false;
    }

    /**
     * Banner variant: with no interstitial, onAdLoaded only notifies the listener.
     */
    public static AdListener getAdverListener(Context context, OnAdLoadedListener listener) {
        return getAdverListener(context, listener, null);
    }

    /**
     * Used for both banners and interstitials. leftApplication belongs to each listener, so only a
     * click on the ad this listener serves can start suppression. appContext must be an Activity,
     * because onAdClosed casts it to find the container.
     */
    public static AdListener getAdverListener(final Context appContext, final OnAdLoadedListener listener, final InterstitialAd interstitialAds) {
        return new AdListener() {
            private boolean leftApplication;

            @Override
            public void onAdLoaded() {
                Logs.i("TAG", "onAdLoaded");
                if (interstitialAds == null) {
                    if (listener != null) {
                        listener.OnAdLoaded();
                    }
                } else {
                    if (listener != null) {
                        listener.OnAdLoaded();
                    }
                    // The listener is notified first; the interstitial is then shown only if the
                    // SDK reports it loaded.
                    if (interstitialAds.isLoaded()) {
                        interstitialAds.show();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logs.i("TAG", "onAdFailedToLoad");
                if (listener != null) {
                    listener.OnAdFailed();
                }
            }

            @Override
            public void onAdOpened() {
                Logs.i("TAG", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Logs.i("TAG", "onAdLeftApplication");
                // Stores the moment the user left through the ad; onAdClosed measures the time
                // away from this value.
                long currentTime = System.currentTimeMillis();
                SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("receivedTime", currentTime);
                editor.commit();
                leftApplication = true;
            }

            @Override
            public void onAdClosed() {
                Logs.i("TAG", "onAdClosed");
                // Closing an ad that never took the user out of the app changes nothing.
                if (!leftApplication) {
                    return;
                }
                SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                boolean devMode = prefs.getBoolean(KEY_DEV_MODE, false);
                if (devMode) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // Defaults to now when missing, which makes the five-second test below false.
                long receivedTime = prefs.getLong("receivedTime", currentTime);
                // The user stayed away from the app for a while after clicking: hide ads for the rest of today
                if (receivedTime < currentTime - 5000L) {
                    // Example: the user left at time T and returned at T+8000 ms. Since T <
                    // T+8000-5000, today's date is stored, and hasAdver returns true until the
                    // date changes.
                    Date date = new Date();
                    String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("receivedTime", currentTime);
                    editor.putLong("receivedDate", Long.parseLong(currentDate));
                    editor.commit();
                    // Only the bottom banner container is hidden; onDestroy then removes and
                    // destroys the banner.
                    int admobList[] = {R.id.admob_bottom};
                    for (int id : admobList) {
                        LinearLayout admob = (LinearLayout) ((Activity) appContext).findViewById(id);
                        if (admob != null) {
                            admob.setVisibility(View.GONE);
                        }
                    }
                    onDestroy();
                }
            }
        };
    }

    public static void showFullAdver(final Activity activity) {
        showFullAdver(activity, false);
    }

    /**
     * force skips the hourly limit, but not the very first call or the check in hasAdver.
     */
    public static void showFullAdver(final Activity activity, final boolean force) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Date date = new Date();
        final String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        boolean devMode = prefs.getBoolean(KEY_DEV_MODE, false);
        if (devMode) {
            ADMOB_ID1 = DEV_ADMOB_ID1;
            ADMOB_ID2 = DEV_ADMOB_ID2;
        }
        if (!devMode) {
            final long currTime = System.currentTimeMillis();
            long lastTime = prefs.getLong("lastTime", 0);
            // The first call ever only starts the clock and shows no ad.
            if (lastTime == 0L) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastTime", currTime);
                editor.commit();
            } else if (force || lastTime < currTime - 1000 * 60 * 60) {
                showAdmob(activity, new OnAdLoadedListener() {

                    @Override
                    public void OnAdLoaded() {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("lastTime", currTime);
                        editor.commit();
                    }

                    @Override
                    public void OnAdFailed() {
                    }
                });
            }
        } else {
            // In developer mode an interstitial is requested on every call, and a successful load
            // stores today's date under "date".
            showAdmob(activity, new OnAdLoadedListener() {
                @Override
                public void OnAdLoaded() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("date", currentDate);
                    editor.commit();
                }

                @Override
                public void OnAdFailed() {
                }
            });
        }
    }

    /**
     * Enables developer mode only when pwd equals the fixed string. Any other value, including
     * null, returns without writing.
     */
    public static void setDevMode(Context context, String pwd) {
        if (!"<dev-mode-password>".equals(pwd)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DEV_MODE, true);
        editor.commit();
    }

    /**
     * Network work runs on a new thread, and every UI step goes through runOnUiThread. The finally
     * block hands connectListener its result on the UI thread even when download, fallback or
     * parsing fails.
     */
    public static void connect(final BaseActivity activity, final ConnectListener connectListener) {
        new Thread(new Runnable() {
            // Written by the entry task and read by the final task; both are posted from this
            // thread in that order, so the read sees the write. It stays set when the entry
            // returns before a prompt and is cleared when an update or install prompt path runs to
            // its end.
            private String translateUrl = null;

            @Override
            public void run() {
                try {
                    String httpData;
                    AdmobList list = null;
                    try {
                        httpData = CommonUtils.downloadUrl(ADMOB_URL);
                        list = new Gson().fromJson(httpData, AdmobList.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Fall back to the locally stored update data
                    if (list == null) {
                        // If the stored text is missing or malformed, list stays null or parsing
                        // throws. The outer catch handles either case, and onFinish still runs.
                        httpData = activity.loadString("update_json");
                        list = new Gson().fromJson(httpData, AdmobList.class);
                    }
                    ArrayList<AdmobList.Data> datas = list.getDataList();
                    // Only the first entry matching this app's package is handled, because of the
                    // break below.
                    for (final AdmobList.Data data : datas) {
                        Logs.e("AdmobUtils", data.toString());
                        if (activity.getPackageName().equals(data.getPackageName())) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final String moveingName = data.getMoveingName();
                                    final String versionCode = data.getVersionCode();
                                    final String downloadPkg = data.getDownloadPkg();
                                    String downloadApi = data.getDownloadApi();
                                    translateUrl = data.getTranslateUrl();
                                    // An entry without a version code is ignored, and its
                                    // translateUrl still reaches onFinish.
                                    if (versionCode == null || "".equals(versionCode)) {
                                        return;
                                    }
                                    try {
                                        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                                        final String download = prefs.getString("download", "");
                                        Date date = new Date();
                                        final String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
                                        boolean isForce = false;
                                        // A non-empty moveingName forces the prompt whatever
                                        // version is installed.
                                        if (moveingName != null && !"".equals(moveingName)) {
                                            isForce = true;
                                        }
                                        int currVersion = CommonUtils.getVersionCode(activity);
                                        // Non-numeric text throws here and is caught below, so no
                                        // prompt appears.
                                        int lastVersion = Integer.parseInt(versionCode.trim());
                                        if (isForce || currVersion < lastVersion) {
                                            // Accepting a voluntary update prompt stores today's
                                            // date under "download", so the prompt returns at most
                                            // once that day. Cancelling stores nothing, so the
                                            // prompt reappears on the next connect.
                                            if (!isForce && download.equals(currentDate)) {
                                                return;
                                            }
                                            final boolean finalIsForce = isForce;
                                            DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String packageName = activity.getPackageName();
                                                    // Forced prompts send the user to the moveingName
                                                    // package's store page and close this activity.
                                                    packageName = finalIsForce ? moveingName : packageName;
                                                    CommonUtils.goMarket(activity, packageName);
                                                    if (finalIsForce) {
                                                        activity.finish();
                                                    } else {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("download", currentDate);
                                                        editor.commit();
                                                    }
                                                }
                                            };
                                            if (activity.isFinishing()) {
                                                return;
                                            }
                                            // The prompt needs the stored "agree" value to be "Y".
                                            // Either way, translateUrl is cleared and the method
                                            // returns.
                                            if ("Y".equals(activity.loadString("agree"))) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setTitle(R.string.popup_title_noti);
                                                builder.setMessage(R.string.popup_msg_update);
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(R.string.btn_name_ok, updateListener);
                                                // When forced, Cancel also runs updateListener, and
                                                // setCancelable(false) blocks back-press dismissal,
                                                // so both buttons lead to the store.
                                                builder.setNegativeButton(R.string.btn_name_cancel, isForce ? updateListener : null);
                                                AlertDialog dialog = builder.create();
                                                if (dialog != null && !activity.isFinishing()) {
                                                    dialog.show();
                                                }
                                            }
                                            translateUrl = null;
                                            return;
                                        }
                                        // From here the installed app is current, and the entry
                                        // may suggest installing downloadPkg instead.
                                        if (downloadPkg == null || "".equals(downloadPkg)) {
                                            return;
                                        }
                                        if (downloadApi != null && !"".equals(downloadApi)) {
                                            // Skipped when the device API level is below
                                            // downloadApi; a non-numeric value throws and is
                                            // caught.
                                            if (Build.VERSION.SDK_INT < Integer.parseInt(downloadApi)) {
                                                return;
                                            }
                                        }
                                        // Skipped when downloadPkg is already installed.
                                        for (ApplicationInfo info : activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                                            if (info.packageName.equals(downloadPkg)) {
                                                return;
                                            }
                                        }
                                        // Both buttons below store today's date, so this
                                        // suggestion appears at most once a day. An accepted
                                        // update prompt from earlier today also silences it.
                                        if (download.equals(currentDate)) {
                                            return;
                                        }
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(R.string.popup_title_noti);
                                        builder.setMessage(R.string.popup_msg_new_app_download);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                CommonUtils.goMarket(activity, downloadPkg);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("download", currentDate);
                                                editor.commit();
                                            }
                                        });
                                        builder.setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("download", currentDate);
                                                editor.commit();
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        if (dialog != null && !activity.isFinishing()) {
                                            dialog.show();
                                        }
                                        translateUrl = null;
                                    } catch (Exception ignore) {
                                        ignore.printStackTrace();
                                    }
                                }
                            });
                            break;
                        }
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectListener != null) {
                                connectListener.onFinish(translateUrl);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Filled in by getAdverListener: OnAdLoaded after a successful load, OnAdFailed after a failed
     * one.
     */
    public interface OnAdLoadedListener {
        public void OnAdLoaded();

        public void OnAdFailed();
    }

    /**
     * Receives translateUrl from connect, or null when no entry matched, loading failed, or a
     * prompt path ran to its end.
     */
    public interface ConnectListener {
        public void onFinish(String translateUrl);
    }
}
