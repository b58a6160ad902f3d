/*
 * Orders managed apps by name, ignoring case, for sorting app lists.
 */
package com.tormetia.android.kiosk.models;

import java.util.Comparator;

public class AlphabeticComparator implements Comparator<ManagedApp> {

	@Override
	public int compare(ManagedApp lhs, ManagedApp rhs) {
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
