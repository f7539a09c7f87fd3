package cyletra.monster;

/**
 * アプリ共通の設定
 */
public class Common
{
	// true でデバッグ用リーダーボードを使う
	public static boolean isDebugLeaderboard = false;
}
