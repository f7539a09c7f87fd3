/*
 * Stands in for JNIBridge's native static methods in Robolectric tests, so Java code that calls
 * into the game can be checked without the C++ side. Each shadowed call appends one line to the
 * shared calls list, and tests read that list to assert which calls were made, in what order and
 * with what arguments. The one query, isAbilityEffect, answers whatever a test last stored in
 * abilityEffect.
 */
package cyletra.monster;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cyletra.monster.jni.JNIBridge;

/**
 * Plays the C++ game's side of JNIBridge's native methods: each call is recorded as
 * "name arg..." and isAbilityEffect answers {@link #abilityEffect}.
 */
@Implements(JNIBridge.class)
public class ShadowJNIBridge
{
	/**
	 * Static, so every test in the JVM shares this list, and nothing in this class clears it: a
	 * reader must clear it before the calls it wants to see. It is synchronized so that adds made
	 * off the test thread are not lost.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile so that a value set on the test thread is seen by whichever thread asks
	 * isAbilityEffect. Like calls, it keeps its value from one test to the next.
	 */
	public static volatile boolean abilityEffect = false;

	@Implementation
	protected static void launchDataManager()
	{
		calls.add("launchDataManager");
	}

	@Implementation
	protected static void embeddedAdMovieWillStart()
	{
		calls.add("embeddedAdMovieWillStart");
	}

	@Implementation
	protected static void embeddedAdMovieDidFinish()
	{
		calls.add("embeddedAdMovieDidFinish");
	}

	@Implementation
	protected static void shareResult(boolean result, boolean isReward, boolean isTwitter)
	{
		// For example, shareResult(true, false, true) records "shareResult true false true", the
		// exact string ShareTest's assertions compare against. The arguments are in the order
		// result, isReward, isTwitter.
		calls.add("shareResult " + result + " " + isReward + " " + isTwitter);
	}

	@Implementation
	protected static void endVideoAd(boolean isRewarded)
	{
		calls.add("endVideoAd " + isRewarded);
	}

	@Implementation
	protected static void videoAdWillStart()
	{
		calls.add("videoAdWillStart");
	}

	@Implementation
	protected static void videoAdDidFinish()
	{
		calls.add("videoAdDidFinish");
	}

	@Implementation
	protected static void notifyStageRanking(int ranking)
	{
		calls.add("notifyStageRanking " + ranking);
	}

	@Implementation
	protected static void notifyPurchase(int index, String productId)
	{
		// A null productId is recorded as the word null by string concatenation.
		calls.add("notifyPurchase " + index + " " + productId);
	}

	@Implementation
	protected static void notifyInfoUpdate()
	{
		calls.add("notifyInfoUpdate");
	}

	@Implementation
	protected static void notifyBDClearRanking(int ranking)
	{
		calls.add("notifyBDClearRanking " + ranking);
	}

	@Implementation
	protected static void notificationGameCenterAuthenticated()
	{
		calls.add("notificationGameCenterAuthenticated");
	}

	@Implementation
	protected static boolean isAbilityEffect()
	{
		// Gives false until a test sets abilityEffect.
		return abilityEffect;
	}
}
