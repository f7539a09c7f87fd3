package jp.jalrera.sharekit.facebook;

public class FacebookConst {

	// Keys for share data passed to the facebook share screen
	public static String KEY_SHARE_TEXT = "facebook_share_text";
	public static String KEY_SHARE_URL = "facebook_share_url";
	public static String KEY_IMAGE_PATH = "facebook_image_path";

	/**
	 * This extra holds SHARE_TYPE_TEXT (0) or SHARE_TYPE_IMAGE (1), choosing the share form.
	 */
	public static String KEY_SHARE_TYPE = "facebook_share_type";
	public static int SHARE_TYPE_TEXT = 0;
	public static int SHARE_TYPE_IMAGE = 1;

	// Need to create private constructor to prevent object creation of this class.
	private FacebookConst(){};

}
