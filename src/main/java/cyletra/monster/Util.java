package cyletra.monster;

import java.util.Locale;

/**
 * 端末の言語設定を扱う
 */
public class Util
{
	/**
	 * 端末の言語が日本語か
	 */
	public static boolean isJapanese()
	{
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/**
	 * ネイティブ用の言語コード (例: "ja")
	 */
	public static String getLocaleString()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * ストアの hl 用に Android の書き方で言語と国 (例: "ja_JP")
	 */
	public static String getLocaleStringForAndroid()
	{
		return Locale.getDefault().toString();
	}
}
