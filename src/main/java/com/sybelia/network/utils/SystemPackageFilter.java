/*
 * Lists exact package names of system components to be ignored.
 */
package com.sybelia.network.utils;

import java.util.HashSet;
import java.util.Set;

public final class SystemPackageFilter {

	/**
	 * Builds a new HashSet on every call, so a caller may change its copy without affecting later
	 * calls; lookups match whole names only, never prefixes.
	 */
	public static Set<String> getMustIgnoreSysPkg() {
		Set<String> names = new HashSet<>();

		// 必须忽略的 System packages
		names.add("android");
		names.add("system");
		names.add("com.android.phone");
		names.add("com.android.smspush");
		names.add("com.android.providers.media");
		names.add("com.android.mms");
		names.add("com.android.providers.downloads");
		names.add("com.google.android.gms");
		names.add("com.android.musicfx");
		names.add("com.android.contacts");
		names.add("com.miui.core");
		names.add("com.android.providers.contacts");
		names.add("com.android.incallui");
		names.add("com.sec.android.app.launcher");
		names.add("com.osp.app.signin");
		names.add("com.sec.spp.push");
		names.add("com.sec.android.provider.logsprovider");
		names.add("com.lge.mrg.service");
		names.add("com.lge.ia.task.informant");
		names.add("com.mivamobi.locker");
		return names;
	}

}
