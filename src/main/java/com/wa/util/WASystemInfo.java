/*
 * Collects device statistics and formats them as short display strings: CPU load and clock, RAM
 * and external storage usage, package version, Android API level and screen size. Values come from
 * /proc files, Android system services or StatFs, and most readers catch any Throwable, print it
 * and fall back to 0, null, an empty string or "Unknown". Public getters compute usage percentages
 * from raw totals and pass sizes through WAUtils.ConvertNumberUnit before adding a unit suffix.
 * CPU usage relies on static counters kept between calls, so it is meaningful only from the second
 * call on.
 */
package com.wa.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;

public class WASystemInfo extends Activity {
	/**
	 * Busy and idle sums from the previous readUsage call; zero means no baseline yet, which makes
	 * the first call report 0%.
	 */
	private static long gTotal = 0;
	private static long gIdle = 0;
	
	/*!
     * \brief Reads the first line of /proc/stat and computes the CPU usage
     *        since the previous call.
     * 
     * \return usage in percent, 0 on the first call or on failure
     */
	private static int readUsage() {
		int usage = 0; 
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000); 
			  
			String load = reader.readLine(); 
			reader.close();  
			  
			// Splitting on single spaces keeps empty tokens, so the fixed indexes below depend on
			// the exact spacing of the first line; fewer than eight tokens returns 0 without
			// touching the baseline.
			String[] toks = load.split(" "); 
			if(toks.length < 8)
	        {
	            return 0;
	        } 
			  
			// Indexes 2 to 4 are summed as busy time and 5 to 7 as idle time. Example: previous
			// 1000 busy and 3000 idle, now 1300 and 3700, gives 300*100/(300+700) = 30%.
			long currTotal = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]); 
			long currIdle = Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]); 
			  
			// The positive-delta check avoids dividing by zero when the counters have not moved
			// between two calls.
			if(gTotal != 0 && ((currTotal - gTotal) + (currIdle - gIdle)) > 0)
			{
				usage = (int)((currTotal - gTotal) * 100 / (currTotal - gTotal + currIdle - gIdle)); 
			}
			else
			{
				usage = 0;
			}
			  
			// The baseline is stored even on the first call, so the next call measures the
			// interval since this one.
			gTotal = currTotal; 
			gIdle = currIdle; 
		}
		catch (Throwable e)			
		{	
			e.printStackTrace();
		}
		return usage; 
	}
	private static String[] readCpuInfo()
	{
		String path = "/proc/cpuinfo";
		String line = "";
		// Slot 0 collects every token of the first line from index 2 on, each followed by a space;
		// slot 1 takes the third token of the second line, which getCPUInfo treats as a clock in
		// megahertz.
		String cpuInfo[] = {"", ""};
		try{
			FileReader fileReader  = new FileReader(path);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			line = reader.readLine();
			String toks[] = line.split("\\s+");
			for(int i = 2; i < toks.length; i++)
			{
				cpuInfo[0] += toks[i] + " ";
			}
	
			line = reader.readLine();
			toks = line.split("\\s+");
			cpuInfo[1] += toks[2];
			
			reader.close();
			return cpuInfo;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			// Null on any read or parse failure, including a file with fewer than two lines.
			return null;
		}			 
	}
	public static String getCPUInfo()
	{
		String cpu = "";
		// Called before reading cpuinfo, so the usage baseline advances even when the cpuinfo read
		// fails below.
		int use = readUsage();

		String []info = readCpuInfo();
		if(info == null || info.length < 2)
		{
			return "";
		}
	
		String strHz = "";
		try
		{
			// If the clock token is not a number, the fallback keeps the raw text with an MHz
			// suffix.
			float hz = Float.parseFloat(info[1]);		
			WAUtils.NumberUnit src = new WAUtils.NumberUnit();
			src.Num = hz;
			src.Unit = "M";
			WAUtils.NumberUnit des = WAUtils.ConvertNumberUnit(src);
			strHz = des.Num + des.Unit + "Hz";
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			strHz = info[1] + "MHz";
		}
	
		cpu = "" + use + "% " + strHz + ", " + info[0];	

		return cpu;
	}
	private static long getTotalMemory()
	{
	    String path = "/proc/meminfo";
	    String line = "";
		long total_memory = 0;
	
		try{
			FileReader fileReader  = new FileReader(path);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			line = reader.readLine();
			String toks[] = line.split("\\s+");
			//KByte
			total_memory = Integer.parseInt(toks[1]) * 1024L;
			reader.close();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return total_memory;
	}	
	private static long getAvailMemory(Context context)
	{
		long number = 0;
		try{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);       		   		 
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();      
			am.getMemoryInfo(mi);      
			number = mi.availMem;		
		}	
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return number;  
	}
	public static long[] getSDCardMemory()
	{
		// Index 0 holds total bytes and index 1 available bytes; null is returned if the storage
		// query throws.
		long[] sdCardInfo=new long[2];
		try{
			File sdcardDir = Environment.getExternalStorageDirectory();   
			StatFs sf = new StatFs(sdcardDir.getPath());   
			long bSize = sf.getBlockSize();   
			long bCount = sf.getBlockCount();   
			long availBlocks = sf.getAvailableBlocks();   
	           
			sdCardInfo[0] = bSize * bCount;//总大小   
			sdCardInfo[1] = bSize * availBlocks;//可用大小   
			return sdCardInfo;  
		}
		catch (Throwable e)			
		{	
			e.printStackTrace();
		}
		return null;
	}
	public static String getMemoryInfo(Context context)
	{
		long avail = getAvailMemory(context);
		long total = getTotalMemory();

		int usedper = 0;

		// Example: total 2000 and avail 500 give 1500*100/2000 = 75%. A zero total, or avail not
		// below total, reports 0% instead of dividing by zero or going negative.
		if(total > 0 && total > avail )
		{
			usedper = (int)((total - avail) * 100 / total); 
		}
		else
		{
			usedper = 0;
		}

		WAUtils.NumberUnit src = new WAUtils.NumberUnit();
		src.Num = total;
		src.Unit = "";
		WAUtils.NumberUnit des = WAUtils.ConvertNumberUnit(src);
		// The size shown is total memory after unit conversion, not free memory.
		String info = usedper + "% " + des.Num + des.Unit + "B";
		return info;		
	}

	public static String getSDInfo()
	{
		long[] SDmemory = getSDCardMemory();
		// Null means the storage query failed, so no text is built.
		if(SDmemory == null)
		{
			return "";
		}
		long total = SDmemory[0];
		long avail = SDmemory[1];

		int usedper = 0;
		if(total > 0 && total > avail )
		{
			usedper = (int)((total - avail) * 100 / total); 
		}
		else
		{
			usedper = 0;
		}

		WAUtils.NumberUnit src = new WAUtils.NumberUnit();
		src.Num = total;
		src.Unit = "";
		WAUtils.NumberUnit des = WAUtils.ConvertNumberUnit(src);
		
		String info = usedper + "% " + des.Num + des.Unit + "B";

		return info;
	}
	public static String getApplicationVersion(Context context, int thepackage)
	{
		PackageManager pm = context.getPackageManager();
		String versionName = "" ;
		try 
		{
			// 0 selects the calling app's own package; any other value looks up one fixed package
			// name, and a failed lookup yields Unknown.
			if(thepackage == 0)
			{
				versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			}
			else
			{
				versionName = pm.getPackageInfo("com.example.android.dsmonitor", 0).versionName;
			}
		} 
		catch (Throwable e) 
		{
			versionName = "Unknown";
			e.printStackTrace();
		}
		return versionName;	
		
	}
	public static int getApplicationVersionCode(Context context, int thepackage)
	{
		PackageManager pm = context.getPackageManager();
		int version_code = 0 ;
		try 
		{
			if(thepackage == 0)
			{
				version_code = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			else
			{
				version_code = pm.getPackageInfo("com.example.android.dsmonitor", 0).versionCode;
			}
			
		} 
		catch (Throwable e) 
		{
			// 0 is also the failure value, so callers cannot tell a failed lookup from a real
			// version code of 0.
			version_code = 0;
			e.printStackTrace();
		}	
		return version_code;		
	}
	public static String getAndroidSDKVersion()
	{
		int version = Build.VERSION.SDK_INT;
		// Levels without a case below, including any above 17, keep this generic label with the
		// number.
		String verName = "Android API level " + version;
		switch (version) {
		case 1:
			verName = "The original, first, version of Android"; break;
		case 2:
			verName = "First Android update, officially called 1.1"; break;
		case 3:
			verName = "Android 1.5"; break;
		case 4:
			verName = "Android 1.6"; break;
		case 5:
			verName = "Android 2.0"; break;
		case 6:
			verName = "Android 2.0.1 "; break;
		case 7:
			verName = "Android 2.1"; break;
		case 8:
			verName = "Android 2.2"; break;
		case 9:
			verName = "Android 2.3"; break;
		case 10:
			verName = "Android 2.3.3"; break;
		case 11:
			verName = "Android 3.0"; break;
		case 12:
			verName = "Android 3.1"; break;
		case 13:
			verName = "Android 3.2"; break;
		case 14:
			verName = "Android 4.0"; break;
		case 15:
			verName = "Android 4.0.3"; break;
		case 16:
			verName = "Android 4.1"; break;
		case 17:
			verName = "Android 4.2"; break;
	
		}
		return verName;
	}
	public static String GetScreenPixel(Context context)
    {
		String screenPixel = "";
    	DisplayMetrics metrics = new DisplayMetrics();
    	((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	screenPixel =  metrics.widthPixels + "x" + metrics.heightPixels;
    	
    	return screenPixel;
    }	
}
