/*
 * Fetches settings from a web page: setGaUrl stores the address and loadGATracking loads it in a
 * JavaScript-enabled view. When a page finishes with no reported error, LocalWebViewClient calls
 * nine page functions and passes each result to the "android" bridge, GAJavascriptInterface. Each
 * bridge method hops to the handler's thread and writes the value as a string into default
 * SharedPreferences, under a key from string resources; infoVersion then also notifies native
 * code. Stored values persist, so a failed or partial load leaves the earlier ones in place.
 */
package cyletra.monster.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cyletra.monster.AddLog;
import cyletra.monster.R;
import cyletra.monster.jni.JNIBridge;

public class GAWebView extends WebView{

	private String mUrl = "";
	/**
	 * Tied to the looper of the thread that constructs the view; bridge methods post here, so
	 * construct the view on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Context mContext = null;
	
	private String enableReviewStr = "";
	private String videoAdPercentStr = "";
	private String instAdPercentStr = "";
	
	@SuppressLint("JavascriptInterface")
	public GAWebView(Context context) {
		super(context);
		this.getSettings().setJavaScriptEnabled(true);
		// Registered under the name "android", which the javascript: URLs in onPageFinished call.
		this.addJavascriptInterface(new GAJavascriptInterface(), "android");
		this.setWebViewClient(new LocalWebViewClient());
		mContext = context;
	}
	
	public void setGaUrl(String url) {
		mUrl = url;
	}
	
	@SuppressLint("JavascriptInterface")
	public void loadGATracking() {
		loadUrl(mUrl);
	}
	
	/**
	 * commit writes synchronously and runs on the handler thread.
	 */
	private void setSharedPreferences(String key, String string) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, string);
		editor.commit();
	}
	
	private class LocalWebViewClient extends WebViewClient {
		
		/**
		 * Tracks whether the current load reported an error; it is reset whenever a new load
		 * starts.
		 */
		private boolean isError = false;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
            // Without this reset, one failed load would block the bridge calls for every later
            // page.
            isError = false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			isError = false;
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
            // 通信エラーが発生した場合にこれらの処理を行わない
            if (!isError) {
                
                AddLog.d("url " + url);
                
                // ページ側の関数の戻り値をJavascriptInterfaceのメソッドに渡す
                loadUrl("javascript:android.enableReview(RMode())");
                loadUrl("javascript:android.launchAdPercent(launchAdPercent2())");
                loadUrl("javascript:android.tabInstFrequency(tabInstFrequency())");
                loadUrl("javascript:android.launchInstFrequency(launchInstFrequency())");
                loadUrl("javascript:android.bossInstFrequency(bossInstFrequency())");
                loadUrl("javascript:android.enableNajimaseAd(enableNajimaseAd())");
                loadUrl("javascript:android.fairyVideoPercent(fairyVideoPercent())");
                loadUrl("javascript:android.enableFAN(enableFAN())");
                loadUrl("javascript:android.infoVersion(infoVersion())");
                
                super.onPageFinished(view, url);
            }
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
            
            // Any onPageFinished before the next onPageStarted then skips the bridge calls,
            // leaving the stored settings unchanged.
            isError = true;
		}
	}
	
	public class GAJavascriptInterface {
		
		/**
		 * Values arrive as strings and are stored without parsing or validation.
		 */
		@JavascriptInterface
		public void enableReview(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				public void run() {
					String key = mContext.getString(R.string.key_review_enable);
					AddLog.d("android - native gaweb enableReview " + value);
					setSharedPreferences(key, value);
				}
			});
		}
		@JavascriptInterface
		public void launchAdPercent(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				public void run() {
					// The percent value is kept as text; no range is checked here.
					String key = mContext.getString(R.string.key_launch_ad_per);
					AddLog.d("android - native gaweb launchAdPercent " + value);
					setSharedPreferences(key, value);
				}
			});
		}
		@JavascriptInterface
		public void tabInstFrequency(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				public void run() {
					String key = mContext.getString(R.string.key_tab_inst_frequency);
					AddLog.d("android - native gaweb tabInstFrequency " + value);
					setSharedPreferences(key, value);
				}
			});
		}
        @JavascriptInterface
        public void launchInstFrequency(final String value) {
            // JavascriptからJavaへ値を受け取る
            // JavascriptInterfaceはUIスレッド以外から呼ばれるため、
            // UIスレッドで動作するhandlerを経由して実行する
            mHandler.post( new Runnable() {
                public void run() {
                    String key = mContext.getString(R.string.key_launch_inst_frequency);
                    AddLog.d("android - native gaweb launchInstFrequency " + value);
                    setSharedPreferences(key, value);
                }
            });
        }
        @JavascriptInterface
        public void bossInstFrequency(final String value) {
            // JavascriptからJavaへ値を受け取る
            // JavascriptInterfaceはUIスレッド以外から呼ばれるため、
            // UIスレッドで動作するhandlerを経由して実行する
            mHandler.post( new Runnable() {
                public void run() {
                    String key = mContext.getString(R.string.key_boss_inst_frequency);
                    AddLog.d("android - native gaweb bossInstFrequency " + value);
                    setSharedPreferences(key, value);
                }
            });
        }
		@JavascriptInterface
		public void enableNajimaseAd(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				public void run() {
					String key = mContext.getString(R.string.key_najimase_ad_enable);
					AddLog.d("android - native gaweb enableNajimaseAd " + value);
					setSharedPreferences(key, value);
				}
			});
		}
		@JavascriptInterface
		public void fairyVideoPercent(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				public void run() {
					String key = mContext.getString(R.string.key_fairy_video_per);
					AddLog.d("android - native gaweb fairyVideoPercent " + value);
					setSharedPreferences(key, value);
				}
			});
		}

		@JavascriptInterface
		public void enableFAN(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				public void run() {
					String key = mContext.getString(R.string.key_enable_fan);
					AddLog.d("android - native gaweb enableFAN " + value);
					setSharedPreferences(key, value);
				}
			});
		}
				
		@JavascriptInterface
		public void infoVersion(final String value) {
			// JavascriptからJavaへ値を受け取る
			// JavascriptInterfaceはUIスレッド以外から呼ばれるため、
			// UIスレッドで動作するhandlerを経由して実行する
			mHandler.post( new Runnable() {
				// The only bridge method that also calls into native code. It does so after the
				// value is saved with commit, so the save has finished when the native call runs.
				public void run() {
					String key = mContext.getString(R.string.key_info_version);
					AddLog.d("android - native gaweb infoVersion " + value);
					setSharedPreferences(key, value);
					// お知らせバージョンの更新をネイティブ側へ通知する
					JNIBridge.callNotifyInfoUpdateIfInfoVersionUpdating();
				}
			});
		}
		
	}
}
