/*
 * Provides static helpers for device checks, for which uses the system properties reached through
 * reflection, and for permission, APN and package checks that go through MiscSettings and the
 * package manager. Failures in the called APIs are caught and turned into false, -1 or null
 * instead of being thrown.
 */
package pax.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pax.api.MiscException;
import com.pax.api.MiscSettings;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PaxUtil {
	
	private static String TAG = "PaxUtil";

	private static boolean multiLock = false;
	private static boolean isFirstCall = true;
	
	/**
	 * To check if sdk support multi lock. The result of the first call is cached.
	 */
	public static boolean isMultiLockSupport(){
		if(isFirstCall){
			// Cleared before the native call, so a failed check is also cached as false and never
			// retried.
			isFirstCall = false;
			try {
				// Support means CheckApiLock(0) returned a positive value.
				multiLock = OsPaxApi.CheckApiLock(0) > 0;
			} catch (IOException e) {
				e.printStackTrace();
				multiLock = false;
			} catch (UnsatisfiedLinkError e){
				multiLock = false;
			}
		}
		
		return multiLock;
	}
	
	public static boolean checkPermission( String pkgName, String permission ) {
		
		try {
			// Permission and package name are passed as bytes in the platform default charset.
			// Only a result of exactly 1 counts as granted, and a MiscException counts as denied.
			return ( MiscSettings.checkPermission( permission.getBytes(), pkgName.getBytes() ) == 1 );
		} catch ( MiscException e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static int switchAPN(String apn, String user,String pwd){
		int result = -1;
		try {
			// Returns MiscSettings' own result, or -1 when it throws MiscException.
			result = MiscSettings.switchAPN(apn, user, pwd);
		} catch (MiscException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public static boolean isE820() {
		// Each device check compares the upper-cased ro.product.device value without regard to
		// case. A missing property becomes "", which matches no model.
		return getProduceDevice().equalsIgnoreCase("rk3288");
	}
	
	public static boolean isA920C() {
		return getProduceDevice().equalsIgnoreCase("CB03");
	}
	
	public static boolean isD800() {
		return getProduceDevice().equalsIgnoreCase("d800");
	}
	
	
	private static String getProduceDevice() {
		
		String device = getSystemProperty( "ro.product.device" );
		
		if ( device != null )
			device = device.toUpperCase();
		else 
			device = "";
		
		return device;
	}
	
	private static String getSystemProperty( String key ) {
		
		String ret = null;
		
		try {
			Class<?> clsSystemProperties = Class.forName("android.os.SystemProperties");
			Class[] paramTypes = { String.class,String.class };
			Constructor constructor = clsSystemProperties.getConstructor();
			// The null second argument is the default passed to SystemProperties.get(key,
			// default).
			Object[] argValues = { key, null };
			Object instance = constructor.newInstance();
				
			Method get = clsSystemProperties.getMethod("get", paramTypes);

			// Any reflective failure is printed and leaves ret null, which getProduceDevice turns
			// into an empty string.
			ret = (String) get.invoke( instance, argValues );
				
		} catch ( ClassNotFoundException e ) {
				
			e.printStackTrace();
				
		} catch ( NoSuchMethodException e ) {
				
			e.printStackTrace();
				
		} catch ( IllegalAccessException e ) {
				
			e.printStackTrace();
				
		} catch ( InvocationTargetException e ) {
				
			e.printStackTrace();
				
		} catch ( InstantiationException e ) {
				
			e.printStackTrace();
			
		}
		
		return ret;
	}
	
	public static boolean checkPackages( Context context, List<String> packageNames ){
		
		List<String> installedPkg = new ArrayList<String>();
		List<ApplicationInfo> packages = 
				context.getPackageManager().getInstalledApplications( PackageManager.GET_UNINSTALLED_PACKAGES );
		for ( ApplicationInfo info : packages ) {
			installedPkg.add(info.packageName);
		}
				
		for ( String pkgName : packageNames ) {
			// Stops at the first missing name and logs it. An empty list of names returns true.
			if ( !installedPkg.contains( pkgName ) ) {
				Log.e( TAG, "checkPackages " + pkgName + " Failed" );
				return false;
			}
		}
		
		return true;
	}
	
}
