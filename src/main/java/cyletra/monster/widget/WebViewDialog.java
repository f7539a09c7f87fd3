/*
 * Dialog fragment showing one web page. setUrl must come before the dialog is built, because
 * onCreateDialog loads mUrl once into a new JavaScript-enabled WebView that fills an untitled
 * Dialog.
 */
package cyletra.monster.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 指定URLのページをダイアログ内のWebViewで表示する。バックキーで閉じる
 */
public class WebViewDialog extends DialogFragment
{
	/**
	 * Read only in onCreateDialog; a later setUrl does not change a dialog already built.
	 */
	private String mUrl = "";

	public void setUrl(String url)
	{
		mUrl = url;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// リンク先もダイアログ内で開く
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(mUrl);

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView);
		return dialog;
	}
}
