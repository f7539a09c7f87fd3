package jp.jalrera.sharekit;

/**
 * Numeric IDs that tell the Twitter and Facebook share destinations apart.
 */
public class ShareKitConst {

	// ID of System Share destination (used internally)
	// Not 10001: the purchase screen and the leaderboards use that request code.
	public static int SHARE_TWITTER_ID = 10002;
	public static int SHARE_FACEBOOK_ID = 20001;

	// Need to create private constructor to prevent object creation of this class.
	private ShareKitConst(){};

}
