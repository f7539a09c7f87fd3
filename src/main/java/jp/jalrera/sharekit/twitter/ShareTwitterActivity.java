/*
 * Runs one Twitter share as a screen that either logs in through OAuth or goes straight to a
 * compose dialog, then posts and finishes with RESULT_OK or RESULT_CANCELED. On first use it gets
 * a request token asynchronously, opens the authorization page in a browser, takes the verifier
 * from the callback intent in onNewIntent, and saves the access token in the "Twitter_setting"
 * preferences before showing the dialog. The isLoginProcess and isTweetProcess flags choose what
 * onResume checks. isStop lets finishTweet put off finishing until the screen is visible again.
 * The post runs on a background AsyncTask that builds its own client from the saved token.
 */
package jp.jalrera.sharekit.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalrera.sharekit.R;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class ShareTwitterActivity extends Activity {

	/**
	 * Assigned only in TwitterLogin; onNewIntent calls it, so an OAuth callback must reach the
	 * same instance that started the login.
	 */
	private AsyncTwitter twitter = null;
	/**
	 * Stays true until an onResume reaches its end, so the onResume right after onCreate is not
	 * taken as a return from the browser without authorization.
	 */
	private boolean isFirstCall = true;
	private boolean isOAuthCallback = false;
	private boolean tweetResult = false;
	/**
	 * Set once a result is known; onResume uses it to finish a post whose result arrived while the
	 * screen was stopped.
	 */
	private boolean finishTweet = false;
	/**
	 * True between onStop and the next onResume.
	 */
	private boolean isStop = false;
	/**
	 * Set when OK is pressed; from then on onResume waits for the post instead of treating the
	 * return as fresh.
	 */
	private boolean tweeting = false;
	private boolean isLoginProcess = false;
	private boolean isTweetProcess = false;
	private AlertDialog sendTwitterDialog = null;
	/**
	 * Created during field initialization on the main thread, so posted runnables run on the UI
	 * thread rather than on twitter4j's callback thread.
	 */
	private Handler uiHandler = new Handler();

	// 認証するときに使う
	private RequestToken mRequestToken;

	// True：ログイン処理済み False：ログイン未処理
	private boolean availableStatus;

	// 外部から渡されたテキスト、画像
	protected String shareText = "";
	protected String imagePath = "";

	// OAuth 認証の非同期コールバック
	private final TwitterListener listener = new TwitterAdapter() {
		/*
		 * リクエストトークン取得
		 */

		@Override
		public void gotOAuthRequestToken(final RequestToken token) {
			// The token callback arrives off the main thread; posting keeps the field write and
			// startActivity on the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// リクエストトークンを保持し、ブラウザで認証画面を開く
					mRequestToken = token;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(mRequestToken.getAuthorizationURL()));
					// The browser comes to the front and this screen stops; the redirect to the
					// callback URL built in TwitterLogin later brings the verifier to onNewIntent.
					startActivity(intent);
					Log.d("debug", "android - gotOAuthRequestToken");
				}
			});
		}

		/*
		 * OAuth アクセストークンを保存
		 */
		@Override
		public void gotOAuthAccessToken(final AccessToken token) {

			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					SharedPreferences pref = getSharedPreferences(
							"Twitter_setting", MODE_PRIVATE);

					SharedPreferences.Editor editor = pref.edit();

					// 認証キーを保存
					editor.putString("oauth_token", token.getToken());
					editor.putString("oauth_token_secret", token
							.getTokenSecret());
					// This flag is what onCreate reads to skip login on later shares.
					editor.putBoolean("status", true);
					editor.apply();

					availableStatus = pref.getBoolean("status", false);

					// Switches the flags from login mode to tweet mode and opens the compose
					// dialog.
					send_twitter(); // ツイート入力画面へ
				}
			});
		}

		/*
		 * A failed request or access token ends the share as not posted; finishing does not wait
		 * for onResume, since the failure may come while the browser is still in front.
		 */
		@Override
		public void onException(TwitterException te, TwitterMethod method) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					endTwitterShare();
				}
			});
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // ウィンドウタイトルなし
		setContentView(R.layout.share_waiting_layout);

		Log.d("debug", "ShareTwitterActivity onCreate");

		isFirstCall = true;
		isOAuthCallback = false;
		tweetResult = false;
		finishTweet = false;
		isStop = false;
		tweeting = false;
		isLoginProcess = false;
		isTweetProcess = false;

		// 外部から渡されている情報などを取得
		Intent intent = getIntent();
		boolean callFromMainActivity = false;
		Bundle b = intent.getExtras();
		if(b != null){
			callFromMainActivity = b.getBoolean(TwitterConst.KEY_CALL_FROM_ACTIVITY);
			shareText = b.getString(TwitterConst.KEY_SHARE_TEXT);
			imagePath = b.getString(TwitterConst.KEY_IMAGE_PATH);
		}

		// ShareKit経由の場合のみ許可
		if(!callFromMainActivity){
			// No result is set here, so the caller receives Android's default RESULT_CANCELED.
			finish();
		}else{
			// ログイン済みかどうか確認
			SharedPreferences pref = getSharedPreferences("Twitter_setting", MODE_PRIVATE);
			availableStatus = pref.getBoolean("status", false);
			if (!availableStatus) {
				TwitterLogin();
			} else {
				send_twitter(); // ツイート入力画面へ
			}
		}

	}

	private void TwitterLogin() {
		isLoginProcess = true;
		isTweetProcess = false;
		Log.d("debug", "TwitterLogin");
		twitter = new AsyncTwitterFactory().getInstance();
		twitter.setOAuthConsumer(getString(R.string.twitter_customer_key),
				getString(R.string.twitter_customer_secret));
		twitter.addListener(listener);
		twitter.getOAuthRequestTokenAsync(getString(R.string.twitter_scheme)
				+ "://" + getString(R.string.twitter_callback));
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d("debug", "onNewIntent");
		setIntent(intent);
		Uri uri = intent.getData();
		if (uri != null) {
			// Without a verifier isOAuthCallback stays false, and the onResume that follows ends
			// the share as not posted.
			String verifier = uri.getQueryParameter("oauth_verifier");

			if (verifier != null) {
				// Set before the async call so that the onResume following this intent does not
				// cancel the login.
				isOAuthCallback = true;
				// アクセストークン取得
				twitter.getOAuthAccessTokenAsync(mRequestToken, verifier);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isStop = false;
		if(isLoginProcess){
			// ログイン処理
			if (!isFirstCall && !isOAuthCallback) {
				// 認証コールバックなしで戻ってきた場合は、ここへ落ちる
				finishTweet(false);
				return;
			}
		}else if(isTweetProcess){
			// ツイート処理
			if(sendTwitterDialog != null && sendTwitterDialog.isShowing()){
				// The compose dialog is still open, so there is nothing to do.
				return; // do nothing
			}else if(tweeting){
				// The post finished while the screen was stopped, so finishTweet skipped
				// finishing; the share ends now with the stored result.
				if(finishTweet){
					// 画面を終了する
					endTwitterShare();
				}
				return; // do nothing
			}
		}
		isFirstCall = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStop = true;
	}

	/**
	 * Records the result and finishes at once if visible; otherwise onResume finishes once the
	 * screen returns.
	 */
	private void finishTweet(boolean result){
		tweetResult = result;
		finishTweet = true;
		if (!isStop) {
			endTwitterShare();
		}
	}

	@Override
	public void onBackPressed() {
		// バックキーでは終了せず、タスクを背面へ移動する
		moveTaskToBack(true);
	}

	private void endTwitterShare(){
		// tweetResult becomes true only through a successful post reported by TweetTask.
		if(tweetResult){
			this.setResult(RESULT_OK);
		}else{
			this.setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** ツイート入力画面 */
	public void send_twitter() {
		isLoginProcess = false;
		isTweetProcess = true;
		LayoutInflater inflater = LayoutInflater.from(this); // レイアウトを設定（Inflate）
		final View view = inflater.inflate(R.layout.share_twitter_editor, null);

		final EditText editText = (EditText) view.findViewById(R.id.sendtext);
		final TextView textCount = (TextView) view
				.findViewById(R.id.textCount);
		final int fileLinkCount;
		// When the image file exists it is previewed, and 23 characters are reserved for its link
		// in the length count.
		File f = new File(imagePath);
		if(f.exists()) {
			fileLinkCount = 23;
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			Bitmap image = BitmapFactory.decodeFile(imagePath);
			imageView.setImageBitmap(image);
		}else{
			fileLinkCount = 0;
		}

		// ダイアログを作成
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Set before the task starts so that any onResume during the post waits
						// for its result.
						tweeting = true;
						String twStr = editText.getText().toString();

						SharedPreferences pref = getSharedPreferences(
								"Twitter_setting", MODE_PRIVATE);
						// Falls back to an empty token when none has been saved.
						String oauthToken = pref.getString("oauth_token", "");
						String oauthTokenSecret = pref.getString(
								"oauth_token_secret", "");

						TweetTask task = new TweetTask(oauthToken, oauthTokenSecret, twStr, imagePath);
						task.execute();
					}
				}).setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// ツイートキャンセル
								finishTweet(false);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// ツイートキャンセル
								finishTweet(false);
							}
		});

		sendTwitterDialog = alertDialogBuilder.create();
		sendTwitterDialog.setCanceledOnTouchOutside(false); // ダイアログ外タッチでキャンセルしない
		sendTwitterDialog.show();

		// The text is set before the watcher is added, so the initial count and button state are
		// computed directly below.
		editText.setText(this.shareText);
		editText.setSelection(editText.length());
		int txtLength = count(this.shareText, fileLinkCount);
		int textColor;
		// Over 140 counted characters turns the counter red and disables OK; 140 or fewer
		// re-enables it.
		if (txtLength > 140) {
			textColor = Color.RED;
			sendTwitterDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(false);
		} else {
			textColor = Color.WHITE;
			sendTwitterDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(true);
		}
		textCount.setTextColor(textColor);
		textCount.setText(Integer.toString(txtLength) + "/140");

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String str = s.toString();
				int txtLength = count(str, fileLinkCount);

				textCount.setText(Integer.toString(txtLength) + "/140");

				int textColor;
				if (txtLength > 140) {
					textColor = Color.RED;
					sendTwitterDialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(false);
				} else {
					textColor = Color.WHITE;
					sendTwitterDialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(true);
				}
				textCount.setTextColor(textColor);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private int count(String text, int fileLinkCount) {
		int textCount = text.length();
		String match_url = "(https?)(://[-_\\.!~*'\\(\\)a-zA-Z0-9;/\\?:@&=+\\$,%#]+)";
		Pattern p = Pattern.compile(match_url);
		Matcher m = p.matcher(text);

		int urlCount = 0;
		while (m.find()) {
			String matchUrl = m.group();
			if(matchUrl.contains("https://")){
				urlCount += 23;
			}else{
				urlCount += 22;
			}
			textCount -= matchUrl.length();
		}

		return textCount + urlCount + fileLinkCount;
	}

	/**
	 * Carries the token, text and image path captured on the UI thread into the background post.
	 */
	private class TweetTask extends AsyncTask<Void, Void, Boolean> {

		private String oauthToken;
		private String oauthTokenSecret;
		private String twStr;
	 	private String imagePath;

		public TweetTask(String _oauthToken, String _oauthTokenSecret, String _twStr, String _imagePath) {
			this.oauthToken = _oauthToken;
			this.oauthTokenSecret = _oauthTokenSecret;
			this.twStr = _twStr;
			this.imagePath = _imagePath;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthAccessToken(oauthToken).setOAuthAccessTokenSecret(oauthTokenSecret)
					.setOAuthConsumerKey(getString(R.string.twitter_customer_key))
					.setOAuthConsumerSecret(getString(R.string.twitter_customer_secret));
			// A fresh client is built from the saved token on each post, apart from the login
			// client held in the twitter field.
			Twitter twitter	= new TwitterFactory(confbuilder.build()).getInstance();
			try{
				StatusUpdate status = new StatusUpdate(twStr);
				File f = new File(imagePath);
				// The image is attached only when the file exists at post time.
				if(f.exists()) {
					status.media(f);
				}
				twitter.updateStatus(status);
				// Reached only when updateStatus returns normally; any exception leaves the result
				// false.
				result = true;
			}catch(TwitterException e){
				e.printStackTrace();
				if(e.isCausedByNetworkIssue()){
					e.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}

		// メインスレッドへ戻す
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so finishTweet can touch activity state and finish the
			// screen.
			finishTweet(result);
		}
	}

}
