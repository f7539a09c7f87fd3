/*
 * Creates, loads and shows banner, rectangle and interstitial ads through one of two stacks,
 * chosen once by Util.isJapanese(): ADG views with goodADSDK, or AdView/InterstitialAd objects. Ad
 * frequencies come from SharedPreferences. Tab, launch, resume and boss events bump a counter and
 * show an ad only on every Nth call. The launch and resume paths first try the FAN interstitial,
 * then fall back to a weighted random choice between the ADG launch interstitial and goodAd.
 * AdLifecycleHelper must be driven from the activity's onResume/onPause/onDestroy, and its timer
 * periodically reloads the ADG banner through the main-thread handler.
 */
package cyletra.monster.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.revolabinc.goodad.GoodAdEventNotify;
import com.revolabinc.goodad.GoodAdListener;
import com.revolabinc.goodad.SimpleCallBack;
import com.revolabinc.goodad.goodADSDK;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import cyletra.monster.AddLog;
import cyletra.monster.AppActivity;
import cyletra.monster.AppContext;
import cyletra.monster.R;
import cyletra.monster.Util;
import cyletra.monster.jni.JNIBridge;

/**
 * バナー、矩形、インタースティシャル広告を扱う
 */
public class AdManager {
    /**
     * Stays null unless the ADG stack is chosen; the same object is both the goodADSDK event
     * listener and the callback passed when a goodAd interstitial is shown.
     */
    private GoodAdListeners goodAdListeners = null;

    //タブ遷移時広告表示カウンター
    private int tabAdCounter = 0;
    //何回に1回広告出すか
    private int tabAdCount = 0;
    //起動時広告何回に1回広告表示するか
    private int launchAdCount = 0;
    //activate時広告表示カウンター
    private int resumeAdCounter = 0;
    //activate時何回に1回広告表示するか
    private int resumeAdCount = 0;
    //ボス討伐広告何回に1回広告表示するか
    private int bossInstAdCount = 0;
    /**
     * Current ADG banner; the field is replaced if the first location fails, and the listeners and
     * refresh timer always read the field, so they act on whichever banner is current.
     */
    private ADG adg = null;
    private ADG adgRect = null;
    private ADGInterstitial adgInst_tab = null;
    private ADGInterstitial adgInst_launch = null;
    private ADGInterstitial adgInst_launch_fan = null;
    private ADGInterstitial adgInst_boss = null;
    /**
     * Becomes true once the banner has received an ad or has switched to its second location;
     * until then showBannerView only records the parent in bannerBase.
     */
    private boolean prepareAdgBanner = false;
    /**
     * Marks a FAN interstitial that was requested on purpose, so only that preload is shown or
     * falls back; the listener clears it before acting so one request is handled once.
     */
    private boolean requestFANAd = false;
    /**
     * Tells the FAN failure path whether to fall back to showResumeInstAd or to showLaunchInstAd.
     */
    private boolean isResumeInstAd = false;
    private AdLifecycleHelper helper = null;
    /**
     * Used by Timer.schedule as both the first delay and the period in milliseconds, so it must be
     * positive for the timer to start.
     */
    private int refreshInterval = 0;
    /**
     * Created on the thread that builds AdManager; the refresh TimerTask posts through it so that
     * ADG.start() runs on that thread rather than on the timer thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Seeded with the current time; used only for the weighted choice in getLaunchInstAdType.
     */
    private Random rand = new Random(System.currentTimeMillis());
    /**
     * Parent view waiting for the ADG banner; it is cleared after the banner is added so the same
     * parent does not receive the view twice.
     */
    private ViewGroup bannerBase = null;
    /**
     * Fixed at construction; every public method branches on it, and each branch uses only the
     * objects initAds created for its stack.
     */
    private boolean isJapanese = true;

    //admob
    // バナー用
    private AdView admobBanner = null;
    // タブ遷移時インタースティシャル用
    private InterstitialAd admobInstTab = null;
    // アプリケーション起動広告用
    private InterstitialAd admobInstLaunch = null;
    //ボス討伐広告用
    private InterstitialAd admobInstBoss = null;
    // 矩形用
    private AdView admobRectangle = null;


    private AppActivity mActivity;

    /**
     * Order matters: the frequencies are read first, then the goodAd notifier is installed, and
     * helper is created before initAds because the ADG banner listeners call
     * helper.startBannerRefreshTimer() when they fire.
     */
    public AdManager(AppActivity activity) {
        mActivity = activity;
        isJapanese = Util.isJapanese();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Each frequency is stored as a string preference and parsed, so a non-numeric value makes
        // the constructor throw NumberFormatException; the values act as divisors in the modulo
        // checks below and must be nonzero.
        tabAdCount = Integer.parseInt(pref.getString(mActivity.getString(R.string.key_tab_inst_frequency), "10"));
        launchAdCount = Integer.parseInt(pref.getString(mActivity.getString(R.string.key_launch_inst_frequency), "2"));
        // The in-memory resume counter uses the same frequency as the persisted launch counter.
        resumeAdCount = launchAdCount;
        bossInstAdCount = Integer.parseInt(pref.getString(mActivity.getString(R.string.key_boss_inst_frequency), "2"));

        refreshInterval = activity.getResources().getInteger(R.integer.adg_banner_refresh_interval);

        // goodAdListeners is created only for the ADG stack, because only that stack can reach
        // showGoodAd.
        if (isJapanese) {
            GoodAdEventNotify eventNotify = new GoodAdEventNotify();
            goodAdListeners = new GoodAdListeners(mActivity);
            eventNotify.setListener(goodAdListeners);
            goodADSDK.setNotify(eventNotify);
        }

        helper = new AdLifecycleHelper(this);
        initAds();
    }

    /**
     * Builds only the ad objects of the chosen stack; fields of the other stack stay null.
     */
    private void initAds() {
        if (isJapanese) {
            initAdGeneration();
            initAdGenerationInst();
        } else {
            initAdmobBanner();
            initAdmobInst();
            initAdmobRectangle();
        }
    }

    /**
     * Sets up the banner on the FAN banner location and starts loading it, then prepares the
     * rectangle without starting it. The rectangle is started only by showRectangleView and by
     * onResume.
     */
    private void initAdGeneration() {

        adg = new ADG(mActivity);
        adg.setLocationId(mActivity.getString(R.string.adg_banner_fan_location_id));
        adg.setAdFrameSize(ADG.AdFrameSize.SP);
        adg.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd() {
                AddLog.d("android - ADGListener banner onReceiveAd");
                // The banner counts as ready from the first received ad, so later showBannerView
                // calls attach it directly.
                prepareAdgBanner = true;
                // A parent recorded by an earlier showBannerView is filled now and then forgotten.
                if (bannerBase != null) {
                    bannerBase.addView(adg);
                    bannerBase = null;
                }
                // Safe to call on every receive: the timer is created only when none exists.
                helper.startBannerRefreshTimer();
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                AddLog.d("android - ADGListener banner onFailedToReceiveAd " + adgErrorCode.toString());
                // Once the banner is ready, a failure is retried immediately unless the error is
                // EXCEED_LIMIT or NEED_CONNECTION, which are left to the refresh timer or the next
                // onResume.
                if (prepareAdgBanner) {
                    switch (adgErrorCode) {
                        case EXCEED_LIMIT:
                        case NEED_CONNECTION:
                            break;
                        default:
                            if (adg != null)
                                adg.start();
                            break;
                    }
                }
                // On the first failure before any ad arrived, the banner is rebuilt on the plain
                // banner location. prepareAdgBanner is set first, so later failures of the first
                // view go through the retry branch above, and the fallback happens only once.
                if (!prepareAdgBanner) {
                    prepareAdgBanner = true;
                    adg = new ADG(mActivity);
                    adg.setLocationId(mActivity.getString(R.string.adg_banner_location_id));
                    adg.setAdFrameSize(ADG.AdFrameSize.SP);
                    // The fallback banner's listener only retries; it does not touch
                    // prepareAdgBanner or bannerBase, because both were already handled when it
                    // was built.
                    adg.setAdListener(new ADGListener() {
                        @Override
                        public void onReceiveAd() {
                        }

                        @Override
                        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                            switch (adgErrorCode) {
                                case EXCEED_LIMIT:
                                case NEED_CONNECTION:
                                    break;
                                default:
                                    if (adg != null)
                                        adg.start();
                                    break;
                            }
                        }
                    });

                    // A parent that was waiting for the first banner receives the fallback view
                    // instead.
                    if (bannerBase != null) {
                        bannerBase.addView(adg);
                        bannerBase = null;
                    }
                    // Configured the same way as the first banner: no reload on visibility change
                    // and no filler retry, so reloads come only from start() calls.
                    adg.setReloadWithVisibilityChanged(false);
                    adg.setFillerRetry(false);
                    adg.start();
                    helper.startBannerRefreshTimer();
                }
            }

            @Override
            public void onOpenUrl() {
                AddLog.d("android - ADGListener onOpenUrl");
            }
        });

        // Only the banner is started here; adgRect below is configured but not loaded.
        adg.setReloadWithVisibilityChanged(false);
        adg.setFillerRetry(false);
        adg.start();

        adgRect = new ADG(mActivity);
        adgRect.setLocationId(mActivity.getString(R.string.adg_rect_location_id));
        adgRect.setAdFrameSize(ADG.AdFrameSize.RECT);
        adgRect.setAdListener(new ADGListener() {
            @Override
            public void onReceiveAd() {
                AddLog.d("android - ADGListener onReceiveAd");
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                AddLog.d("android - ADGListener onFailedToReceiveAd " + adgErrorCode.toString());
                // Same retry rule as the banner: retry at once unless the error is EXCEED_LIMIT or
                // NEED_CONNECTION.
                switch (adgErrorCode) {
                    case EXCEED_LIMIT:
                    case NEED_CONNECTION:
                        break;
                    default:
                        if (adgRect != null)
                            adgRect.start();
                        break;
                }
            }

            @Override
            public void onOpenUrl() {
                AddLog.d("android - ADGListener onOpenUrl");
            }
        });
        // Without a start() here, the rectangle loads only when showRectangleView or onResume
        // starts it.
        adgRect.setReloadWithVisibilityChanged(false);
        adgRect.setFillerRetry(false);
    }


    /**
     * Creates the four ADG interstitials. The tab, launch and boss ones are preloaded now and
     * re-preloaded on failure, except on EXCEED_LIMIT or NEED_CONNECTION, so show() can display
     * them at once. The FAN one is preloaded only on demand by the launch or resume paths.
     */
    private void initAdGenerationInst() {
        adgInst_tab = new ADGInterstitial(mActivity);
        adgInst_tab.setLocationId(mActivity.getString(R.string.adg_inst_location_id_tab));
        adgInst_tab.setAdListener(new ADGInterstitialListener() {
            @Override
            public void onCloseInterstitial() {
            }

            @Override
            public void onReceiveAd() {
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                Log.d("debug", "android - native ADG TAB INST onFailedToReceiveAd " + adgErrorCode.toString());
                switch (adgErrorCode) {
                    case EXCEED_LIMIT:
                    case NEED_CONNECTION:
                        break;
                    default:
                        adgInst_tab.preload();
                        break;
                }
            }
        });
        adgInst_tab.preload();

        adgInst_launch = new ADGInterstitial(mActivity);
        adgInst_launch.setLocationId(mActivity.getString(R.string.adg_inst_location_id_launch));
        adgInst_launch.setAdListener(new ADGInterstitialListener() {
            @Override
            public void onCloseInterstitial() {
            }

            @Override
            public void onReceiveAd() {
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                switch (adgErrorCode) {
                    case EXCEED_LIMIT:
                    case NEED_CONNECTION:
                        break;
                    default:
                        adgInst_launch.preload();
                        break;
                }
            }
        });
        adgInst_launch.preload();

        // Its listener alone shows the ad itself on receive, and falls back to other ads on
        // failure, but only while requestFANAd is set.
        adgInst_launch_fan = new ADGInterstitial(mActivity);
        adgInst_launch_fan.setLocationId(mActivity.getString(R.string.adg_inst_location_id_launch_fan));
        adgInst_launch_fan.setAdListener(new ADGInterstitialListener() {
            @Override
            public void onCloseInterstitial() {
                AddLog.d("android - native FAN onCloseInterstitial");
            }

            @Override
            public void onReceiveAd() {
                AddLog.d("android - native FAN onRecieiveAd");
                // A received ad is shown only when a launch or resume request is pending, so a
                // preload with no pending request is not displayed.
                if (requestFANAd) {
                    requestFANAd = false;
                    adgInst_launch_fan.show();
                }
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                AddLog.d("android - native FAN onFailedToReceiveAd");
                // If FAN fails, the pending request moves to the weighted ADG/goodAd choice,
                // keeping the resume or launch flavour saved in isResumeInstAd.
                if (requestFANAd) {
                    requestFANAd = false;
                    if (isResumeInstAd) {
                        showResumeInstAd();
                    } else {
                        showLaunchInstAd();
                    }
                }
            }
        });


        adgInst_boss = new ADGInterstitial(mActivity);
        adgInst_boss.setLocationId(mActivity.getString(R.string.adg_inst_location_id_boss));
        adgInst_boss.setAdListener(new ADGInterstitialListener() {
            @Override
            public void onCloseInterstitial() {
            }

            @Override
            public void onReceiveAd() {

            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                switch (adgErrorCode) {
                    case EXCEED_LIMIT:
                    case NEED_CONNECTION:
                        break;
                    default:
                        adgInst_boss.preload();
                        break;
                }
            }
        });
        adgInst_boss.preload();
    }

    /**
     * The banner is not loaded here; showBannerView loads it, and every load failure triggers an
     * immediate reload with a new request.
     */
    private void initAdmobBanner() {
        admobBanner = new AdView(mActivity);
        admobBanner.setAdSize(AdSize.BANNER);
        admobBanner.setAdUnitId(mActivity.getString(R.string.admob_mediation_id_banner));
        admobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Reloads on every error code, unlike the ADG listeners, which skip EXCEED_LIMIT
                // and NEED_CONNECTION.
                admobBanner.loadAd(makeAdRequest());
            }
        });
    }

    /**
     * These interstitials are loaded only when an event asks for one, and each is shown from
     * onAdLoaded as soon as it finishes loading. The tab and launch ones check callIsAbilityEffect
     * again at that moment, in case the option was turned on while the ad was loading.
     */
    private void initAdmobInst() {
        admobInstTab = new InterstitialAd(mActivity);
        admobInstTab.setAdUnitId(mActivity.getString(R.string.admob_mediation_id_inst_tab));
        admobInstTab.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // アプリケーションステータスを取得し直す
                AppContext appContext = (AppContext) mActivity.getApplicationContext();
                appContext.getAppStatus();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // 読み込み完了
                // 広告対策をしているオプションが有効でなければ表示可能
                if (!JNIBridge.callIsAbilityEffect()) {
                    admobInstTab.show();
                }
            }
        });

        admobInstLaunch = new InterstitialAd(mActivity);
        admobInstLaunch.setAdUnitId(mActivity.getString(R.string.admob_mediation_id_inst_launch));
        admobInstLaunch.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // アプリケーションステータスを取得し直す
                AppContext appContext = (AppContext) mActivity.getApplicationContext();
                appContext.getAppStatus();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // 読み込み完了
                // 広告対策をしているオプションが有効でなければ表示可能
                if (!JNIBridge.callIsAbilityEffect()) {
                    admobInstLaunch.show();
                }
            }
        });

        admobInstBoss = new InterstitialAd(mActivity);
        admobInstBoss.setAdUnitId(mActivity.getString(R.string.admob_mediation_id_inst_boss));
        admobInstBoss.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // アプリケーションステータスを取得し直す
                AppContext appContext = (AppContext) mActivity.getApplicationContext();
                appContext.getAppStatus();
            }

            @Override
            public void onAdLoaded() {
                // This listener shows the loaded ad without the callIsAbilityEffect check that the
                // tab and launch listeners perform.
                super.onAdLoaded();
                // 読み込み完了
                admobInstBoss.show();
            }
        });
    }

    private void initAdmobRectangle() {
        admobRectangle = new AdView(mActivity);
        admobRectangle.setAdSize(AdSize.MEDIUM_RECTANGLE);
        admobRectangle.setAdUnitId(mActivity.getString(R.string.admob_mediation_id_rect));
        admobRectangle.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                admobRectangle.loadAd(makeAdRequest());
            }
        });
    }

    /**
     * Builds a new empty request for each load; no targeting is added.
     */
    private AdRequest makeAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }


    /**
     * バナーViewを指定のparentViewに表示する
     *
     * @param parentView バナーViewを表示するviewGroup
     */
    public void showBannerView(ViewGroup parentView) {
        // For the ADG stack the view cannot be attached before it is ready. ViewGroup.addView also
        // rejects a view that already has a parent, so the banner must be detached before this is
        // called again.
        if (isJapanese) {
            if (prepareAdgBanner) {
                parentView.addView(adg);
            } else {
                // Deferred: the ADG banner listener adds the banner to this parent when an ad
                // arrives or when it switches to the fallback location.
                bannerBase = parentView;
            }
        } else {
            // The AdView is attached first and then loaded; load failures keep retrying through
            // initAdmobBanner's listener.
            parentView.addView(admobBanner);
            admobBanner.loadAd(makeAdRequest());
        }
    }

    /**
     * 矩形Viewを指定のparentViewの中央に表示する
     *
     * @param parentView 矩形Viewを表示するViewGroup
     */
    public void showRectangleView(ViewGroup parentView) {
        if (isJapanese) {
            // Starting here is what first loads the ADG rectangle, since initAdGeneration only
            // configures it.
            adgRect.start();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            parentView.addView(adgRect, lp);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            parentView.addView(admobRectangle, lp);
            admobRectangle.loadAd(makeAdRequest());
        }
    }

    /**
     * タブ遷移時インタースティシャル広告を表示
     */
    public void showTabInstAd() {
        AddLog.d("android - native showTabInstAd");
        tabAdCounter++;
        // The counter lives only in memory and restarts at zero with each new instance. With the
        // default frequency of 10, only the 10th, 20th, and later tab changes reach the check
        // below.
        if (tabAdCounter % tabAdCount == 0) {
            // 広告対策をしているオプションが有効でなければ表示可能
            if (!JNIBridge.callIsAbilityEffect()) {
                if (isJapanese)
                    adgInst_tab.show();
                else
                    admobInstTab.loadAd(makeAdRequest());
            }
        }
    }

    /**
     * アプリ起動時インタースティシャルを表示
     */
    public void showLaunchInstAd() {
        // Picks ADG or goodAd by the configured weights; there is no count check here, so callers
        // decide when it runs.
        InstAdType adtype = getLaunchInstAdType();
        if (adtype == InstAdType.ADG_Inst) {
            adgInst_launch.show();
        } else if (adtype == InstAdType.GoodAd) {
            showGoodAd();
        }
    }

    /**
     * Counts app launches in SharedPreferences, so the count survives restarts, and starts an
     * interstitial on every launchAdCount-th call. The ADG stack tries FAN first when the FAN
     * preference is "1"; otherwise it goes straight to the weighted choice.
     */
    public void showLaunchInstAdForFAN() {
        AddLog.d("android - native showLaunchInstAdForFAN");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String key_launch_ad_counter = mActivity.getString(R.string.key_launch_ad_counter);
        // Example with launchAdCount 2: a stored 0 becomes 1, and 1 % 2 is not 0, so 1 is saved
        // and nothing is shown. On the next launch 2 % 2 is 0, so an ad is requested and 0 is
        // saved.
        int launchAdCounter = pref.getInt(key_launch_ad_counter, 0);
        launchAdCounter++;
        SharedPreferences.Editor edit = pref.edit();
        boolean isShowAd = false;

        if (launchAdCounter % launchAdCount == 0) {
            isShowAd = true;
            // The counter is reset whenever the Nth launch is reached, even if callIsAbilityEffect
            // later stops the ad.
            edit.putInt(key_launch_ad_counter, 0);
        } else {
            edit.putInt(key_launch_ad_counter, launchAdCounter);
        }
        edit.apply();

        if (isShowAd) {
            if (!JNIBridge.callIsAbilityEffect()) {
                if (isJapanese) {
                    String key_enable_fan = mActivity.getString(R.string.key_enable_fan);
                    // A missing preference counts as "1", so FAN is tried unless the preference
                    // holds a different value.
                    String fan_pref = pref.getString(key_enable_fan, "1");
                    if (TextUtils.equals(fan_pref, "1")) {//fan有効
                        // The flags must be set before preload, because the FAN listener reads
                        // them when the load finishes.
                        requestFANAd = true;
                        isResumeInstAd = false;
                        adgInst_launch_fan.preload();
                    } else {//fan無効
                        showLaunchInstAd();
                    }
                } else {
                    // admobでインタースティシャル広告表示
                    admobInstLaunch.loadAd(makeAdRequest());
                }
            }
        }
    }


    public void showResumeInstAdForFAN() {
        AddLog.d("android - native showResumeInstAdForFAN");
        // Same Nth-call rule as launches, but the counter is held only in memory, so it restarts
        // with each new AdManager. Non-ADG builds reuse the launch InterstitialAd.
        resumeAdCounter++;
        if (resumeAdCounter % resumeAdCount == 0) {
            if (!JNIBridge.callIsAbilityEffect()) {
                if (isJapanese) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    String key_enable_fan = mActivity.getString(R.string.key_enable_fan);
                    String fan_pref = pref.getString(key_enable_fan, "1");
                    if (TextUtils.equals(fan_pref, "1")) {//fan有効
                        requestFANAd = true;
                        isResumeInstAd = true;
                        adgInst_launch_fan.preload();
                    } else {//fan無効
                        showResumeInstAd();
                    }
                } else {
                    // admobでインタースティシャル広告表示
                    admobInstLaunch.loadAd(makeAdRequest());
                }
            }
        }
    }

    /**
     * Has the same body as showLaunchInstAd; it is kept separate so the FAN failure path can name
     * the resume case.
     */
    public void showResumeInstAd() {
        InstAdType adtype = getLaunchInstAdType();
        if (adtype == InstAdType.ADG_Inst) {
            adgInst_launch.show();
        } else if (adtype == InstAdType.GoodAd) {
            showGoodAd();
        }
    }


    public void showBossInstAd() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String key = mActivity.getString(R.string.key_boss_inst_ad_counter);
        int bossInstAdCounter = pref.getInt(key, 0);
        bossInstAdCounter++;
        SharedPreferences.Editor edit = pref.edit();
        AddLog.d("android - native showBossInstAd " + bossInstAdCount + " " + bossInstAdCounter);
        // The counter is persisted and reset on each Nth win, the same as the launch counter;
        // callIsAbilityEffect is not consulted on this path.
        if (bossInstAdCounter % bossInstAdCount == 0) {
            if (isJapanese) {
                adgInst_boss.show();
            } else {
                admobInstBoss.loadAd(makeAdRequest());
            }
            edit.putInt(key, 0);
        } else {
            edit.putInt(key, bossInstAdCounter);
        }
        edit.apply();
    }

    /**
     * Reads a preference of the form "a,b" and returns ADG_Inst with weight a or GoodAd with
     * weight b. Example with "70,30": the sum is 100, random falls in 0..99, and values below 70
     * give ADG_Inst while the rest give GoodAd.
     */
    private InstAdType getLaunchInstAdType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String key = mActivity.getString(R.string.key_launch_ad_per);
        String pers = pref.getString(key, "50,50");
        String[] perArray = pers.split(",");
        // A value that does not split into exactly two parts, such as "50", always selects
        // ADG_Inst.
        if (perArray.length != 2) {
            return InstAdType.ADG_Inst;
        }

        // A part that fails to parse keeps the weight 0. For example, "x,30" gives weights 0 and
        // 30, so GoodAd is chosen.
        int adgInstPer = 0;
        int goodAdPer = 0;
        try {
            adgInstPer = Integer.parseInt(perArray[0]);
        } catch (Exception e) {
        }
        try {
            goodAdPer = Integer.parseInt(perArray[1]);
        } catch (Exception e) {
        }
        int sum = adgInstPer + goodAdPer;
        // With both weights 0 no range can be drawn, and the modulo below would divide by zero, so
        // ADG_Inst is returned.
        if (sum == 0) {
            return InstAdType.ADG_Inst;
        }

        // The sign is removed so the remainder below falls in 0..sum-1.
        int pre_rand = rand.nextInt();
        if (pre_rand < 0) {
            pre_rand = pre_rand * (-1);
        }
        int random = pre_rand % sum;
        InstAdType rtnAdType;
        if (random < adgInstPer) {
            rtnAdType = InstAdType.ADG_Inst;
        } else {
            rtnAdType = InstAdType.GoodAd;
        }
        AddLog.d("android - native getLaunchInstAdType ADGInstPer:" + adgInstPer + " goodADPer:" + goodAdPer + " random:" + random + " " + rtnAdType.toString());
        return rtnAdType;
    }

    /**
     * Closes the ADG tab, launch and FAN interstitials and any goodAd interstitial on screen; on
     * the other stack it does nothing.
     */
    public void dismissInstForAbility() {
        // インタースティシャル広告ダイアログを閉じる
        if (isJapanese) {
            if (adgInst_tab != null)
                adgInst_tab.dismiss();
            if (adgInst_launch != null)
                adgInst_launch.dismiss();
            if (adgInst_launch_fan != null)
                adgInst_launch_fan.dismiss();
            if (goodADSDK.isShowing(mActivity)) {
                goodADSDK.closeInterstitial(mActivity);
            }
        }
    }

    private void showGoodAd() {
        // Skips the call while a goodAd interstitial is already showing, so two cannot be stacked.
        if (!goodADSDK.isShowing(mActivity)) {
            goodADSDK.showInterstitialWithSimpleCallBackV2(mActivity, goodAdListeners, true, true);
        }
    }

    public AdLifecycleHelper getAdLifecycleHelper() {
        return helper;
    }

    private enum InstAdType {
        ADG_Inst,
        GoodAd
    }

    /**
     * Ties the ADG banner refresh timer and ad pause/resume/destroy to the activity lifecycle. It
     * reads AdManager's private fields directly, so it only works with the manager passed in.
     */
    public static class AdLifecycleHelper {
        private AdManager mManager;

        private Timer adgBannerRefreshTimer = null;

        public AdLifecycleHelper(AdManager manager) {
            mManager = manager;
        }

        /**
         * Creates at most one daemon Timer; a second call does nothing until onPause cancels the
         * timer and clears the field.
         */
        public void startBannerRefreshTimer() {
            if (adgBannerRefreshTimer == null) {
                adgBannerRefreshTimer = new Timer(true);
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the timer thread, so the reload is posted to the
                        // manager's handler. It uses the current adg field, which may be the
                        // fallback banner.
                        mManager.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddLog.d("android - native adgeneration banner reload");
                                if (mManager.adg != null) {
                                    mManager.adg.start();
                                }
                            }
                        });
                    }
                };
                // The first reload happens after one interval, then one happens every interval.
                adgBannerRefreshTimer.schedule(task, mManager.refreshInterval, mManager.refreshInterval);
            }
        }

        /**
         * Restarts the ADG banner and its refresh timer only after the banner is ready, so an
         * unready banner is not started twice; the rectangle is restarted whenever it exists.
         */
        public void onResume() {
            if (mManager.isJapanese) {
                if (mManager.adg != null && mManager.prepareAdgBanner) {
                    mManager.adg.start();
                    startBannerRefreshTimer();
                }
                if (mManager.adgRect != null) {
                    mManager.adgRect.start();
                }
            } else {
                mManager.admobBanner.resume();
            }
        }

        /**
         * Stops the ADG banner and rectangle, cancels the refresh timer and dismisses every ADG
         * interstitial; the other stack only pauses its banner.
         */
        public void onPause() {
            if (mManager.isJapanese) {
                if (mManager.adg != null && mManager.prepareAdgBanner) {
                    mManager.adg.stop();
                    if (adgBannerRefreshTimer != null) {
                        // The timer is cancelled, purged and nulled so the next
                        // startBannerRefreshTimer call builds a fresh one; a cancelled Timer
                        // cannot accept new tasks.
                        adgBannerRefreshTimer.cancel();
                        adgBannerRefreshTimer.purge();
                        adgBannerRefreshTimer = null;
                    }
                }
                if (mManager.adgRect != null) {
                    mManager.adgRect.stop();
                }
                if (mManager.adgInst_launch != null)
                    mManager.adgInst_launch.dismiss();
                if (mManager.adgInst_launch_fan != null)
                    mManager.adgInst_launch_fan.dismiss();
                if (mManager.adgInst_tab != null)
                    mManager.adgInst_tab.dismiss();
                if (mManager.adgInst_boss != null)
                    mManager.adgInst_boss.dismiss();
            } else {
                mManager.admobBanner.pause();
            }
        }

        /**
         * The ADG stack only dismisses interstitials here, while the other stack destroys its
         * banner and rectangle AdView objects.
         */
        public void onDestroy() {
            if (mManager.isJapanese) {
                if (mManager.adgInst_launch != null)
                    mManager.adgInst_launch.dismiss();
                if (mManager.adgInst_launch_fan != null)
                    mManager.adgInst_launch_fan.dismiss();
                if (mManager.adgInst_tab != null)
                    mManager.adgInst_tab.dismiss();
                if (mManager.adgInst_boss != null)
                    mManager.adgInst_boss.dismiss();
            } else {
                mManager.admobBanner.destroy();
                mManager.admobRectangle.destroy();
            }
        }
    }

    /**
     * Receives both goodAd event notifications and the close callback, and turns them into native
     * movie start/finish calls and a focus return to the GL surface.
     */
    private static class GoodAdListeners implements SimpleCallBack, GoodAdListener {
        private AppActivity mActivity;

        public GoodAdListeners(AppActivity act) {
            mActivity = act;
        }

        /**
         * Pairs each callEmbeddedAdMovieWillStart with exactly one callEmbeddedAdMovieDidFinish;
         * it is set when a movie starts and cleared when execute reports the finish.
         */
        private boolean moviePlaying = false;

        @Override
        public void onPlayGoodAdMovie() {
            AddLog.d("onPlayGoodAdMovie");
            // Native code is told before the flag is set, so execute can only report a finish for
            // a start that was already reported.
            JNIBridge.callEmbeddedAdMovieWillStart();
            moviePlaying = true;
        }

        @Override
        public void onEndedGoodAdMovie() {
            AddLog.d("onEndGoodAdMovie");
        }

        @Override
        public void onReturnNoAd() {
        }

        /**
         * Runs when goodADSDK invokes the callback: focus goes back to the GL surface every time,
         * but the finish event is sent only if a movie start was recorded.
         */
        @Override
        public void execute(Activity activity) {
            AddLog.d("called from goodAd");
            AddLog.d("surfaceView requestFocus");

            mActivity.getGLSurfaceView().requestFocus();
            // Clearing the flag first means a repeated execute does not send a second finish for
            // the same movie.
            if (moviePlaying) {
                moviePlaying = false;
                JNIBridge.callEmbeddedAdMovieDidFinish();
            }
        }
    }
}
