/*
 * Checks WASystemInfo's text readings against values Robolectric is set to return: screen size
 * from a display qualifier, package versions from the shadow PackageManager, memory from the
 * shadow ActivityManager and storage from ShadowStatFs.
 */
package com.wa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class WASystemInfoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sdkVersion() {
		assertEquals("Android API level 35", WASystemInfo.getAndroidSDKVersion());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void screenPixel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("360x640", WASystemInfo.GetScreenPixel(activity));
	}

	@Test
	public void applicationVersion() {
		assertEquals("1.0", WASystemInfo.getApplicationVersion(context, 0));
		assertEquals(1, WASystemInfo.getApplicationVersionCode(context, 0));

		// Index 1 selects a package that is not installed yet, so the name falls back to Unknown
		// and the code to 0; after installPackage both come from its PackageInfo.
		assertEquals("Unknown", WASystemInfo.getApplicationVersion(context, 1));
		assertEquals(0, WASystemInfo.getApplicationVersionCode(context, 1));

		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.android.dsmonitor";
		other.versionName = "2.5";
		other.versionCode = 25;
		shadowOf(context.getPackageManager()).installPackage(other);
		assertEquals("2.5", WASystemInfo.getApplicationVersion(context, 1));
		assertEquals(25, WASystemInfo.getApplicationVersionCode(context, 1));
	}

	@Test
	public void memoryInfo() throws Exception {
		long total;
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			// The first meminfo line reads like "MemTotal: N kB"; the second token is N in kB, and
			// times 1024 gives bytes, so the test needs a Linux host.
			total = Long.parseLong(reader.readLine().split("\\s+")[1]) * 1024;
		}
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// A quarter available means 75% used; GB counts 1e9 bytes with two decimals, so a total of
		// 16,000,000,000 expects "75% 16.0GB".
		mi.availMem = total / 4;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);

		// Any machine here has between 1 GB and 1 TB.
		assertEquals("75% " + Math.round(total / 1e7) / 100f + "GB", WASystemInfo.getMemoryInfo(context));
	}

	@Test
	public void sdInfo() {
		// 1000 blocks of 4096 bytes, 250 of them available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
		// 750 of 1000 blocks used gives 75%; 4,096,000 bytes over 1e6 is 4.096, which two-decimal
		// rounding turns into 4.1.
		assertEquals("75% 4.1MB", WASystemInfo.getSDInfo());
		// Total bytes come first, then available bytes: 1000 and 250 blocks of 4096.
		assertArrayEquals(new long[] {4096000, 1024000}, WASystemInfo.getSDCardMemory());
	}

	@Test
	public void cpuInfo() {
		String first = WASystemInfo.getCPUInfo();
		assertTrue(first, first.startsWith("0% "));
		assertTrue(first, first.contains(", "));
	}
}
