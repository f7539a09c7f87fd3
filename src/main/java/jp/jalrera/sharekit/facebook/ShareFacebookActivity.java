/*
 * Relay activity that turns its starting intent's extras into an ACTION_SEND intent aimed at one
 * package, starts it for result and reports only OK or CANCELED to its own caller. The image type
 * sends the file at KEY_IMAGE_PATH as a stream; any other type sends the share text and URL joined
 * by a newline.
 */
package jp.jalrera.sharekit.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Hands the share to the Facebook app with ACTION_SEND and finishes with RESULT_OK only when the
 * app answers RESULT_OK.
 */
public class ShareFacebookActivity extends Activity {

	private static final int REQUEST_SHARE = 1;
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setPackage(FACEBOOK_PACKAGE);
		// A missing share type defaults to text, so only an explicit image type takes the stream
		// branch.
		if (intent.getIntExtra(FacebookConst.KEY_SHARE_TYPE, FacebookConst.SHARE_TYPE_TEXT) == FacebookConst.SHARE_TYPE_IMAGE) {
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(intent.getStringExtra(FacebookConst.KEY_IMAGE_PATH))));
		} else {
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(FacebookConst.KEY_SHARE_TEXT) + "\n" + intent.getStringExtra(FacebookConst.KEY_SHARE_URL));
		}

		// Facebookアプリがなければキャンセル扱い
		if (share.resolveActivity(getPackageManager()) == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		startActivityForResult(share, REQUEST_SHARE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only one screen is ever started here, so requestCode is not checked; any result code
		// other than OK, including a custom one, is passed on as CANCELED.
		setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
