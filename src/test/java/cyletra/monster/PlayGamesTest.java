/*
 * Drives Play Games sign-in, score sending, ranking queries and cloud backup through JNIBridge
 * calls made with game(). It then checks the results in the Leaderboards object, the activity's
 * started activities, files on disk and the recorded native calls. Stored scores and the cloud
 * backup outlast a GameHost.quit and relaunch, which the ranking and backup tests rely on. Helpers
 * build the expected board map, read the best scores by reflection, and write, read or list the
 * two backup files.
 */
package cyletra.monster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.util.games.basegameutils.GameHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cyletra.monster.jni.JNIBridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, leaderboards, rankings and cloud backup, each called from a game thread as the C++
 * game does.
 */
public class PlayGamesTest extends AppTestCase
{
	/** The boards' names after "board_id_" with the score sendAll gives each. */
	private static final Object[][] BOARDS = { { "stage", 12L }, { "tap_speed", 34L }, { "100_stage_time_attack", 56L },
			{ "200_stage_time_attack", 78L }, { "400_stage_time_attack", 90L }, { "enemy_list", 21L }, { "prestige", 43L },
			{ "bd_clear", 65L }, { "lock_on", 87L } };

	@Test
	public void startPlayGamesSignsInAndTellsNative() throws Exception
	{
		AppActivity activity = launch();
		assertFalse(game(JNIBridge::isPlayGamesSignedIn));

		game(JNIBridge::startPlayGames);

		assertTrue(game(JNIBridge::isPlayGamesSignedIn));
		// Sign-in reports to native exactly once, and nothing else is recorded.
		assertEquals(asList("notificationGameCenterAuthenticated"), nativeCalls(activity));
	}

	@Test
	public void scoresReachTheirBoardsAndRankingScreenOpens() throws Exception
	{
		AppActivity activity = launch();
		game(JNIBridge::startPlayGames);

		sendAll();
		game(JNIBridge::showGameCenterRanking);

		// sendAll also sends a 300-stage race of 99, which has no entry in BOARDS; equality with
		// exactly the nine boards shows that this score lands on no board.
		assertEquals(boards(activity, ""), bestScores(activity));
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void debugLeaderboardSendsAndRanksOnDebugBoards() throws Exception
	{
		// Set before launch, so the flag already holds when the activity comes up.
		Common.isDebugLeaderboard = true;
		AppActivity activity = launch();
		game(JNIBridge::startPlayGames);

		sendAll();
		game(JNIBridge::getStageRanking);
		game(JNIBridge::getBDClearRanking);

		// With the flag, every score goes to the board_id_debug_ boards instead, and both rankings
		// answer rank 1 for the scores just sent.
		assertEquals(boards(activity, "debug_"), bestScores(activity));
		assertEquals(asList("notificationGameCenterAuthenticated", "notifyStageRanking 1", "notifyBDClearRanking 1"),
				nativeCalls(activity));
	}

	@Test
	public void rankingScreenSignsInFirstAndAgainAfterLogoutInIt() throws Exception
	{
		AppActivity activity = launch();

		// Without a prior startPlayGames, opening the ranking screen signs in first and still
		// shows the screen.
		game(JNIBridge::showGameCenterRanking);
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, shown.intent.getAction());
		assertTrue(game(JNIBridge::isPlayGamesSignedIn));
		// Closing the screen tells native nothing: its request code is no share's.
		activity.onActivityResult(shown.requestCode, Activity.RESULT_CANCELED, null);

		// The screen answers RESULT_RECONNECT_REQUIRED (10001) when the player signs out in it.
		activity.onActivityResult(shown.requestCode, 10001, null);
		assertFalse(game(JNIBridge::isPlayGamesSignedIn));
		game(JNIBridge::showGameCenterRanking);

		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(game(JNIBridge::isPlayGamesSignedIn));
		// Opening the screen again after its sign-out signs in once more, so native hears of
		// authentication twice.
		assertEquals(asList("notificationGameCenterAuthenticated", "notificationGameCenterAuthenticated"), nativeCalls(activity));
	}

	@Test
	public void rankingsTellNativeRankOrZeroAlsoAfterRelaunch() throws Exception
	{
		AppActivity activity = launch();
		// Asked before sign-in, the stage ranking answers 0.
		game(JNIBridge::getStageRanking);
		game(JNIBridge::startPlayGames);
		game(() -> JNIBridge.sendGameCenterStage(5));
		// The next launch still sees the score of 5 sent here: its stage ranking answers 1.
		GameHost.quit();

		activity = launch();
		game(JNIBridge::startPlayGames);
		game(JNIBridge::getStageRanking);
		game(JNIBridge::getBDClearRanking);

		// The list opens with the first launch's calls, so the record runs across the relaunch; BD
		// clear answers 0 because no BD score was ever sent.
		assertEquals(asList("notifyStageRanking 0", "notificationGameCenterAuthenticated",
				"notificationGameCenterAuthenticated", "notifyStageRanking 1", "notifyBDClearRanking 0"), nativeCalls(activity));
	}

	@Test
	public void backupUploadThenDownloadAfterRelaunchGivesBothFilesBack() throws Exception
	{
		AppActivity activity = launch();
		// Backup stays unavailable until Play Games signs in.
		assertFalse(game(JNIBridge::enableBackup));
		game(JNIBridge::startPlayGames);
		assertTrue(game(JNIBridge::enableBackup));
		assertFalse(game(JNIBridge::existsBackup));
		// files writes p1 and s1 into files/backup; the same directory is reused after the
		// relaunch.
		final File dir = files(activity, "p1", "s1");
		game(() -> JNIBridge.backupDataUpload(dir.getPath()));
		GameHost.quit();

		activity = launch();
		game(JNIBridge::startPlayGames);
		assertTrue(game(JNIBridge::existsBackup));
		// The local files change to p2 and s2, so the download has something to overwrite.
		files(activity, "p2", "s2");
		game(() -> JNIBridge.backupDataDownload(dir.getPath()));

		assertEquals("p1", read(dir, "permanent.plist"));
		assertEquals("s1", read(dir, "save.plist"));
		// Only the two backup files exist afterwards; the download leaves nothing extra in the
		// directory.
		assertEquals(asList("permanent.plist", "save.plist"), list(dir));

		files(activity, "p3", "s3");
		// A second download over local p3 and s3 again gives p1 and s1, so downloading leaves the
		// cloud copy unchanged.
		game(() -> JNIBridge.backupDataDownload(dir.getPath()));
		assertEquals("p1", read(dir, "permanent.plist"));
		assertEquals("s1", read(dir, "save.plist"));
	}

	@Test
	public void backupDownloadTempWritesCacheAndDeleteTempRemovesIt() throws Exception
	{
		AppActivity activity = launch();
		game(JNIBridge::startPlayGames);
		final File dir = files(activity, "p1", "s1");
		game(() -> JNIBridge.backupDataUpload(dir.getPath()));

		// The temp download takes no directory and puts both files in the cache dir.
		game(JNIBridge::backupDownloadTemp);
		assertEquals("p1", read(activity.getCacheDir(), "permanent.plist"));
		assertEquals("s1", read(activity.getCacheDir(), "save.plist"));

		game(JNIBridge::backupDeleteTemp);
		assertFalse(new File(activity.getCacheDir(), "permanent.plist").exists());
		assertFalse(new File(activity.getCacheDir(), "save.plist").exists());
	}

	@Test
	public void halfUploadSetsMismatchAndFailedDownloadRollsBack() throws Exception
	{
		AppActivity activity = launch();
		game(JNIBridge::startPlayGames);
		// Only permanent.plist is uploaded, because save.plist is deleted beforehand.
		final File dir = files(activity, "p1", null);
		game(() -> JNIBridge.backupDataUpload(dir.getPath()));

		// "permanent" loads over the local file, "save" is not in the cloud: permanent rolls back.
		files(activity, "local", null);
		game(() -> JNIBridge.backupDataDownload(dir.getPath()));
		assertEquals("local", read(dir, "permanent.plist"));
		// The failed download does not create save.plist.
		assertEquals(asList("permanent.plist"), list(dir));

		files(activity, "p2", "s2");
		game(() -> JNIBridge.backupDataUpload(dir.getPath()));
		assertTrue(game(JNIBridge::existsBackup));
		// Both slots stay in the cloud, yet a half upload hides the backup.
		files(activity, "p3", null);
		game(() -> JNIBridge.backupDataUpload(dir.getPath()));
		assertFalse(game(JNIBridge::existsBackup));
	}

	/**
	 * Sends one score of each kind in a single game call, with the values listed in BOARDS.
	 */
	private static void sendAll() throws Exception
	{
		game(() -> {
			JNIBridge.sendGameCenterStage(12);
			JNIBridge.sendGameCenterTapSpeed(34);
			JNIBridge.sendGameCenterStageRace(100, 56);
			JNIBridge.sendGameCenterStageRace(200, 78);
			JNIBridge.sendGameCenterStageRace(400, 90);
			JNIBridge.sendGameCenterStageRace(300, 99);
			JNIBridge.sendGameCenterZukan(21);
			JNIBridge.sendGameCenterPrestige(43);
			JNIBridge.sendGameCenterBDClear(65);
			JNIBridge.sendGameCenterLockONCount(87);
		});
	}

	/**
	 * Maps each board's id string to the score sendAll gives it. The resource name is "board_id_"
	 * + prefix + name, for example "board_id_debug_stage" with prefix "debug_", so one table
	 * serves both sets of boards.
	 */
	private static Map<String, Long> boards(Activity activity, String prefix)
	{
		Map<String, Long> boards = new HashMap<String, Long>();
		for (Object[] board : BOARDS)
		{
			int id = activity.getResources().getIdentifier("board_id_" + prefix + board[0], "string", activity.getPackageName());
			boards.put(activity.getString(id), (Long) board[1]);
		}
		return boards;
	}

	/** The stand-in Leaderboards' best scores for the app's Play Games client. */
	private static Map<String, Long> bestScores(AppActivity activity) throws Exception
	{
		// Reaches through two private fields to the GameHelper, whose API client context keys the
		// best-score map.
		GameHelper helper = field(field(activity, "mPlayGamesSupporter"), "mHelper");
		Map<Context, Map<String, Long>> all = field(Games.Leaderboards, "mBestScores");
		Map<String, Long> scores = all.get(helper.getApiClient().getContext());
		// When no score exists yet, an empty map is returned, so the assertion compares maps and
		// never null.
		return (scores == null) ? Collections.<String, Long>emptyMap() : scores;
	}

	/** Writes the backup files under the files dir; null deletes that file. */
	private static File files(Activity activity, String permanent, String save) throws Exception
	{
		// The files sit in files/backup, created when missing; the directory is returned for the
		// JNIBridge calls.
		File dir = new File(activity.getFilesDir(), "backup");
		dir.mkdirs();
		String[][] files = { { "permanent.plist", permanent }, { "save.plist", save } };
		for (String[] file : files)
		{
			File f = new File(dir, file[0]);
			if (file[1] == null)
			{
				f.delete();
			} else
			{
				Files.write(f.toPath(), file[1].getBytes("UTF-8"));
			}
		}
		return dir;
	}

	private static String read(File dir, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	private static java.util.List<String> list(File dir)
	{
		String[] names = dir.list();
		// dir.list() gives no set order, so the names are sorted to compare with a fixed list.
		Arrays.sort(names);
		return asList(names);
	}
}
