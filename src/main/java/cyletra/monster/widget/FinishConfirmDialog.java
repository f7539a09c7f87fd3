package cyletra.monster.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.igaworks.IgawCommon;

import java.util.Timer;
import java.util.TimerTask;

import cyletra.monster.AppContext;
import cyletra.monster.R;
import cyletra.monster.ads.AdManager;

/**
 * Exit confirmation dialog that carries a rectangle ad. All state is static, so at most one dialog
 * per activity is shown.
 */
public class FinishConfirmDialog {
    
	private static Timer adTimer = null;
	private static FrameLayout adBase = null;
	private static boolean isShown = false;
	
	public static void show(final Activity act, AdManager adManager) {
		// isShown blocks a second dialog on the same activity (adBase was made with it). Only the
		// two buttons clear it, because the dialog is not cancelable; an activity destroyed with
		// the dialog open leaves it set, so a new activity shows its own.
		if(!isShown || adBase.getContext() != act) {
			adBase = new FrameLayout(act);
			// The ad container stays hidden until the timer shows it 750 ms later.
			adBase.setVisibility(View.GONE);
			adManager.showRectangleView(adBase);
			if(adTimer == null) {
				initAdTimer(act);				
			}
			
			isShown = true;
			// IGAWのセッションを終了
			IgawCommon.endSession();

			// 終了確認ダイアログの表示を開始
			new AlertDialog.Builder(act)
			.setTitle(act.getString(R.string.finish_dialog_title))
			.setView(adBase)
			.setNegativeButton(act.getString(R.string.finish_dialog_cancel), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	isShown = false;
		        	adBase.removeAllViews();
		        	stopAdTimer();
		    		// IGAWのセッションを再開
		    		IgawCommon.startSession(act);
				}
		    })
			.setPositiveButton(act.getString(R.string.finish_dialog_ok), new DialogInterface.OnClickListener() {// Actvityを落とす
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	isShown = false;
		        	stopAdTimer();
					AppContext.GameRunning = false;
					act.finish();
				}
			})
			.setCancelable(false)
			.create().show();
		}
	}
	
	/**
	 * The Handler binds to the calling thread, so this must run on the UI thread. Timer runs its
	 * task on its own thread and hands the view change back through the Handler.
	 */
	private static void initAdTimer(final Activity act) {
		final Handler adTimerHandler = new Handler();
		
		// 750[ミリ秒]後に広告を表示
		TimerTask adTimerTask = new TimerTask() {
			@Override
			public void run() {
				adTimerHandler.post( new Runnable() {
					public void run() {
						adBase.setVisibility(View.VISIBLE);
						stopAdTimer();
					}
				});
			}
		};
            
		adTimer = new Timer();
		adTimer.schedule(adTimerTask, 750);
	}
	
	private static void stopAdTimer() {
		if(adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
	}

}
