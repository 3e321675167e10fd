/*
 * Enum singleton holding a list of live activities; add appends in creation order, and remove
 * drops the first entry equal to the one given.
 */
package com.uc.prjcmn;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The screens that are open now: each activity adds itself in onCreate and removes itself in
 * onDestroy.
 */
public enum ActivityTask {
	INSTANCE;

	private final ArrayList<Activity> m_lstActivities = new ArrayList<Activity>();

	public void add(Activity p_activity) {
		m_lstActivities.add(p_activity);
	}

	public void remove(Activity p_activity) {
		m_lstActivities.remove(p_activity);
	}
}
