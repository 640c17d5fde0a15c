/*
 * Renders text and logos into a bitmap through a native canvas library and returns the result as
 * an Android Bitmap. Font, spacing and width setters change the native canvas state. CanvasStr and
 * CanvasLogo draw into it, and getBitmap reads the encoded image back and decodes it.
 */
package pax.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PaxCanvasApi {

	private final static String TAG = "PaxBmpApi";
	
	static {
		System.loadLibrary("paxcanvas");		   
	} 

	
	public static byte CanvasStr( String text ) throws UnsupportedEncodingException
	{
		// Appends a zero character so the native side receives a NUL-terminated byte string.
		text = text + "\0";
		
		// The text is encoded as UTF-8, whatever the native method's name suggests.
		byte[] utf8 = text.getBytes("UTF-8");
		
		
		return CanvasStrGB(utf8);
		
	}
	
	public static Bitmap getBitmap() throws IOException{
		return bytes2Bimap();
	}
	
	public static Bitmap bytes2Bimap() throws IOException {

		byte[] bmpData = new byte[ 240100 ]; 
		long bmpDataLength = 0;
		
		try{
			
			
			// The native call fills bmpData and returns how many bytes it wrote.
			bmpDataLength = CanvasGetData(bmpData);
			
			// A negative length fails here with NegativeArraySizeException, which becomes an
			// IOException whose message contains the returned length.
			byte[] bmpDataNew = new byte[ (int)bmpDataLength ] ;
			
			System.arraycopy( bmpData, 0, bmpDataNew, 0, (int)bmpDataLength );
			bmpData = null;
			// Only the written bytes are decoded; BitmapFactory returns null when they are not a
			// decodable image.
			return BitmapFactory.decodeStream( new ByteArrayInputStream( bmpDataNew ) ); 
			
		}catch ( NegativeArraySizeException e){
			throw new IOException("CanvasGetData ret = " + bmpDataLength);
		}catch (IOException e ){
			e.printStackTrace();
			throw new IOException( e.getMessage() );
		}

	}
	
	public static native int CanvasSetFont(byte[] face);
	
	public static native void CanvasFontSet(byte asciiFont, byte intlFont);
	
	public static native void CanvasStep(short height) ;
	
	public static native void CanvasAttrSet(int attr);
	
	public static native byte CanvasOpen( ) throws IOException;
	public static native void CanvasClose( ) throws IOException;
	
	private static native byte CanvasStrGB(byte[] text);
	
	private static native long CanvasGetData(byte[] buf) throws IOException;
	
	public static native void CanvasLeftIndent(short value);
	public static native void CanvasSpaceSet(int hzSpace, int lnSpace);
	public static native void CanvasDoubleHeight(int ascii, int asian);
	public static native void CanvasDoubleWidth(int ascii, int asian);
	public static native int CanvasGetDotLine();
	public static native void SetCanvasWidth(short bmpWidth);
	public static native byte CanvasLogo(byte[] logo);
	
	public static native int CanvasSelectFont( int[] singleCodeFont, int[] multiCodeFont);
	
}
