package jp.jalrera.sharekit.twitter;

/**
 * Extras read in ShareTwitterActivity.onCreate; unless KEY_CALL_FROM_ACTIVITY is true, the
 * activity finishes at once.
 */
public class TwitterConst {
	// Keys for extras passed to the twitter share screen
	public static String KEY_CALL_FROM_ACTIVITY = "twitter_call_from_activity";
	public static String KEY_SHARE_TEXT = "twitter_share_text";
	public static String KEY_IMAGE_PATH = "twitter_image_path";

	// Need to create private constructor to prevent object creation of this class.
	private TwitterConst(){}

}
