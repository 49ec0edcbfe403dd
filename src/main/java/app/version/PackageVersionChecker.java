/*
 * Decides from two lists of package/version bounds whether other installed packages meet those
 * bounds. isAppUpdateRequired skips the app's own package. It returns true if any listed package
 * is installed at or above its minVersionList bound, or else at or below its maxVersionList bound;
 * otherwise it returns false. Lists that are still null are filled by parsing an empty string,
 * which gives empty lists. parsePackageVersions accepts a JSON array or a 'name:version;...'
 * string.
 */
package app.version;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageVersionChecker
{
	/**
	 * Public and static, so the lists are shared across calls and any caller can assign them; each
	 * pair holds a package name and a version code.
	 */
	public static List<Pair<String, Integer>> minVersionList;
	public static List<Pair<String, Integer>> maxVersionList;
		
	public static boolean isAppUpdateRequired(Context ctx)
	{
		boolean PackageMatchFound = false; //at least one package must be found and match version list

		// A null context or PackageManager returns false without touching the lists.
		if(ctx == null)
			return false;
				
		final PackageManager pm = ctx.getPackageManager();
		if(pm == null)
			return false;
		
		String ownPackageName = ctx.getPackageName();
		
		if(minVersionList == null)
		{
			minVersionList = parsePackageVersions("");
		}
		
		if(maxVersionList == null) {
			maxVersionList = parsePackageVersions("");
		}
		
		if(minVersionList != null)
		{
			// Example: entries (a,10) and (b,5). Package a installed at 8 fails, while b installed
			// at 5 meets 5 >= 5, so the loop stops with a match.
			for (Pair<String, Integer> info : minVersionList)
			{
				// The app's own package is skipped here and in the max loop.
				if (ownPackageName.equals(info.first))
					continue;
				
				int pmVersion = info.second;
				String pmPackage = info.first;
		
				int packageVersion = -1; //default: -1 -> the package does not exist
		
				try
		        {
					// A package that is not installed throws NameNotFoundException and keeps -1,
					// which both loops treat as absent.
					PackageInfo pi = pm.getPackageInfo(pmPackage, PackageManager.GET_META_DATA);
		
					if (pi != null)
					{
						packageVersion = pi.versionCode; //package value of device
					}
				}
		        catch (PackageManager.NameNotFoundException e)
				{
					packageVersion = -1;
				}
		
				if (packageVersion != -1)
				{
					if (packageVersion >= pmVersion)
					{
						PackageMatchFound = true;
						break; //we do not need to proceed any further as We have a match!
					}
				}
			}
		}
		
		//if we could not find any matching version, then lets explore the maxVersionList
		if(PackageMatchFound == false && maxVersionList != null)
		{
			// Reached only without a min match; the first installed package at or below its bound
			// returns true, for example bound 7 with installed version 7.
			for (Pair<String, Integer> info : maxVersionList)
			{
				if (ownPackageName.equals(info.first))
					continue;

				int pmVersion = info.second;
				String pmPackage = info.first;

				int packageVersion = -1; //default: -1 -> the package does not exist

				try
		        {
					PackageInfo pi = pm.getPackageInfo(pmPackage, PackageManager.GET_META_DATA);

					if (pi != null)
					{
						packageVersion = pi.versionCode; //package value of device
					}
				}
		        catch (PackageManager.NameNotFoundException e)
				{
					packageVersion = -1;
				}

				if (packageVersion != -1)
				{
					if (packageVersion <= pmVersion)
					{
						return true;
					}
				}
			}
		}

		// Can be true only through the min loop, because the max loop returns directly.
		return PackageMatchFound;
	}
	
	/**
	 * Parses a JSON array of objects with packageName and a string versionCode, falling back to a
	 * name:version list split on semicolons. Entries with a version of 0 or below are dropped, and
	 * the result is never null.
	 */
	@SuppressLint("NewApi")
	public static List<Pair<String, Integer>> parsePackageVersions(String packageVersionsJson) {
		List<Pair<String, Integer>> result = null;
		
		// The argument must not be null, because it is trimmed before any other check.
		packageVersionsJson = packageVersionsJson.trim();
		if(!packageVersionsJson.isEmpty()) {
			
			//try JSON parsing: 
			try {
				JSONArray jarr = new JSONArray(packageVersionsJson);
				// An empty array leaves result null, so the fallback still runs; for example, '[]'
				// becomes the single piece '[]', which has no colon and is skipped, giving an
				// empty list.
				if(jarr.length() > 0) {
					result = new ArrayList<Pair<String,Integer>>();
					for(int i=0;i<jarr.length();i++) {
						JSONObject jentry = jarr.getJSONObject(i);
						String key = jentry.getString("packageName");
						int version = Integer.valueOf(jentry.getString("versionCode").trim());
						if(version > 0) {
							result.add(new Pair<String, Integer>(key.trim(), version));
						}
					}
				}
			} catch(JSONException e) {
				// entries parsed before the error are kept
			}
			
			// result stays null when the input is not a JSON array or the array is empty. Once a
			// non-empty array created the list, the fallback is skipped even if parsing failed
			// partway.
			if(result == null) {
				//attempt to parse the fallback format:
				
				if(!packageVersionsJson.isEmpty()) {
					// Example: ' com.a : 5;com.b:0;bad' gives [(com.a,5)], because 0 is dropped
					// and 'bad' has no second part.
					String[] packages = packageVersionsJson.split(";");
					
					result = new ArrayList<Pair<String,Integer>>();
					for(String packageWithVersion : packages) {
						String[] parts = packageWithVersion.split(":");
						if(parts.length == 2) {
							int version = Integer.valueOf(parts[1].trim());
							if(version > 0) {
								result.add(new Pair<String, Integer>(parts[0].trim(), version));
							}
						}
					}
				}
			}
		}
		
		// Blank or unparseable input returns an empty list rather than null.
		if(result == null) {
			result = new ArrayList<Pair<String,Integer>>();
		}
		return result;
	}
	
}
