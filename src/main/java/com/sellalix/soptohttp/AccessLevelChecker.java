/*
 * Tracks the lifecycle state of MainActivity and StatusActivity instances in two static maps, one
 * per type, keyed by each instance's hash code. The application's onCreate registers an instance
 * of this class, and each lifecycle callback maps its event to a state level through
 * setActivityState. A pause drops an activity back to STARTED and a stop drops it back to CREATED,
 * while a destroy removes its entry. onActivityCreated also drops older entries of the same type,
 * keeping only the last one. getMainActivityState and getStateFor then read the state from any
 * code in the process.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class AccessLevelChecker implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = AccessLevelChecker.class.getSimpleName();
	
	/**
	 * States stored per activity hash code, in the order the activities were created.
	 */
	static final int CREATED = 1;
	/**
	 * The live states are odd numbers that rise with visibility: created, then started, then
	 * resumed. DESTROYED is never stored as a value, only returned for a missing entry.
	 */
	static final int STARTED = 3;
	static final int RESUMED = 5;
	static final int DESTROYED = 0;

	/**
	 * In a LinkedHashMap, a put on a key that is already present keeps its original position. So
	 * the "last" entry is the most recently added instance, not the most recently updated one.
	 */
	private static final Map<Integer, Integer> statusActivityStates = new LinkedHashMap<Integer, Integer>();
	private static final Map<Integer, Integer> mainActivityStates = new LinkedHashMap<Integer, Integer>();

	/**
	 * Returns DESTROYED when no main activity is tracked; otherwise returns the state of the
	 * newest main-activity entry.
	 */
	static int getMainActivityState() {
		Integer last = getLastActivityKey(1);
		if (last == null) {
			return DESTROYED;
		} else {
			return getStateFor(1, last);
		}
	}
	
	/**
	 * Type 1 selects the main map and type 2 the status map. An unknown type returns -1, which
	 * differs from DESTROYED (0), and an unknown hash code returns DESTROYED.
	 */
	static int getStateFor(int activityType, int hashCode) {
		switch(activityType) {
		case 1:
			if (mainActivityStates.isEmpty()) {
				return DESTROYED;
			}
			Integer state = mainActivityStates.get(hashCode);
			if (state == null) {
				return DESTROYED;
			}
			return state;
		case 2:
			if (statusActivityStates.isEmpty()) {
				return DESTROYED;
			}
			state = statusActivityStates.get(hashCode);
			if (state == null) {
				return DESTROYED;
			}
			return state;
		default:
			return -1;
		}
	}

	/**
	 * LinkedHashMap has no direct accessor for its tail, so this walks every entry and keeps the
	 * last one; it returns null for an empty map or an unknown type.
	 */
	private static Map.Entry<Integer, Integer> getLastEntry(int activityType) {
		Map<Integer, Integer> activityStates;
		switch(activityType) {
		case 1:
			activityStates = mainActivityStates;
			break;
		case 2:
			activityStates = statusActivityStates;
			break;
		default:
			return null;
		}
		Map.Entry<Integer, Integer> lastMapEntry = null;
		for (Map.Entry<Integer, Integer> entry : activityStates.entrySet()) {
			lastMapEntry = entry;
		}
		return lastMapEntry;
	}
	
	/**
	 * Activities of any other class are ignored. DESTROYED removes the entry instead of storing 0,
	 * so the maps hold only instances that have not been destroyed.
	 */
	private static void setActivityState(Activity activity, int state) {
		if (!(activity instanceof MainActivity) && !(activity instanceof StatusActivity)) {
			return;
		}
		Map<Integer, Integer> activityStates = (activity instanceof MainActivity) ? mainActivityStates : statusActivityStates;
			final int hashCode = activity.hashCode();
			if (state == DESTROYED) {
				activityStates.remove(hashCode);
			} else {
				activityStates.put(hashCode, state);
			}
	}
	
	/**
	 * Returns null for an unknown type or an empty map; callers treat null as "no instance".
	 */
	private static Integer getLastActivityKey(int activityType) {
		int knownType;
		switch(activityType) {
		case 1:
			knownType = 1;
			break;
		case 2:
			knownType = 2;
			break;
		default:
			return null;
		}
		Map.Entry<Integer, Integer> lastEntry = getLastEntry(knownType);
		return lastEntry == null ? null : lastEntry.getKey();
	}

	@Override
	public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
		int activityType;
		if (activity instanceof MainActivity) {
			activityType = 1;
		} else if (activity instanceof StatusActivity) {
			activityType = 2;
		} else {
			// For other activity classes, setActivityState returns at once, so this call changes
			// nothing.
			setActivityState(activity, CREATED);
			return;
		}
		int currentHash = activity.hashCode();
		// The keys are copied so that entries can be removed from the map during the loop without
		// a ConcurrentModificationException.
		Set<Integer> activityKeys = activityType == 2 ? new TreeSet<Integer>(statusActivityStates.keySet()) : new TreeSet<Integer>(mainActivityStates.keySet());
		Integer currentLastHash = getLastActivityKey(activityType);
		// Forget the other activities of this type except the last one
		for (Integer otherHash : activityKeys) {
			// Keeps the new instance and the previous last one. For example, with A, B and C added
			// in that order, creating D removes A and B and keeps C; D is then added after C and
			// becomes the last.
			if (otherHash == null || currentHash == otherHash || (currentLastHash != null && currentLastHash.intValue() == otherHash.intValue())) {
				continue;
			}
			Map<Integer, Integer> activityStates = activityType == 2 ? statusActivityStates : mainActivityStates;
			activityStates.remove(otherHash);
		}
		setActivityState(activity, CREATED);
	}

	@Override
	public void onActivityDestroyed(final Activity activity) {
		setActivityState(activity, DESTROYED);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		setActivityState(activity, STARTED);
	}

	@Override
	public void onActivityResumed(final Activity activity) {
		setActivityState(activity, RESUMED);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(final Activity activity) {
		setActivityState(activity, STARTED);
	}

	@Override
	public void onActivityStopped(final Activity activity) {
		// Stopped maps back to CREATED, below STARTED, so a stopped activity still counts as
		// alive.
		setActivityState(activity, CREATED);
	}
	
}
