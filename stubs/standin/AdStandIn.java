/*
 * Shared part of the ad stand-ins (AdMob, ADG, GoodAd, AdStir); no SDK class. Ads are answered on
 * the main thread, as the SDKs do, and shown as plain placeholders: a solid block of the ad's
 * size, or a full-screen block that a tap or the back key closes.
 */
package standin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdStandIn
{
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void onMainThread(Runnable runnable)
	{
		MAIN.post(runnable);
	}

	/** A banner or rectangle placeholder, widthDp by heightDp. */
	public static View placeholder(Context context, int widthDp, int heightDp, String label)
	{
		float density = context.getResources().getDisplayMetrics().density;
		TextView view = label(context, label, Color.rgb(0x3F, 0x51, 0xB5));
		view.setLayoutParams(new ViewGroup.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
		return view;
	}

	/** Shows a full-screen placeholder; onClose runs once it is closed or dismissed. */
	public static Dialog showInterstitial(Context context, String label, final Runnable onClose)
	{
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView view = label(context, label + "\n(tap to close)", Color.rgb(0x00, 0x69, 0x5C));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d)
			{
				onClose.run();
			}
		});
		dialog.show();
		return dialog;
	}

	private static TextView label(Context context, String text, int color)
	{
		TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(color);
		return view;
	}
}
