/*
 * Accepts four build flavors; this build's flavor, experience, is among them, so supported()
 * returns true.
 */
package com.miretia.nativev3;

final class NativeDistribution {
	private NativeDistribution() {
	}

	static boolean supported() {
		return supported(BuildConfig.FLAVOR);
	}

	static boolean supported(String flavor) {
		return "preview".equals(flavor)
				|| "experience".equals(flavor)
				|| "legacyUpgradeQa".equals(flavor)
				|| "formal".equals(flavor);
	}
}
