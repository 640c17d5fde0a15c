/*
 * Collects device information by combining system properties with data from a native call.
 */
package pax.util;

import android.os.SystemProperties;

import com.pax.api.model.DEVICE_INFO;

import java.io.IOException;

public class DevUtils {
	
	private static DEVICE_INFO deviceInfo = null;
	
	public static DEVICE_INFO getDeviceInfo() {
		
		// Each call builds a new object and replaces the cached static one, so earlier results are
		// not reused.
		deviceInfo = new DEVICE_INFO();
		deviceInfo.platformId = getPlatformId(); 
		deviceInfo.deviceType = getDeviceType(); 
		deviceInfo.isFWSupport = 0;
		
		byte[] buffer = deviceInfo.serialToBuffer();
		
		try {
			
			// On status 0 the object is refilled from the buffer the call filled in, and
			// isFWSupport becomes 1. Any other status, an IOException or a missing native library
			// leaves isFWSupport at 0 and keeps the property values.
			if ( OsPaxApi.getDeviceInfo( buffer ) == 0 ) {	
				deviceInfo.serialFromBuffer( buffer );
				deviceInfo.isFWSupport = 1;
			}
			
		} catch ( IOException e ) {
			
			e.printStackTrace();
			deviceInfo.isFWSupport = 0;
			
		} catch ( UnsatisfiedLinkError e ) {
			
			e.printStackTrace();
			deviceInfo.isFWSupport = 0;
			
		}
		
		return deviceInfo;
	}
	
	private static String getPlatformId() {
		return SystemProperties.get( "ro.platform.id" );		
	}
	
	private static String getDeviceType() {
		
		String device = SystemProperties.get( "ro.product.model" );
		
		// Upper-cases the model name, and uses an empty string when the property read returns
		// null.
		if ( device != null )
			device = device.toUpperCase();
		else 
			device = "";
		
		return device;
	}
	

}
