package pax.util;

public class CharsetUtils {
	
	/**
	 * Counts bytes in well-formed 2- and 3-byte UTF-8 sequences. Four-byte sequences and stray
	 * continuation bytes count against the result. All-ASCII input, including an empty buffer,
	 * gives false.
	 */
	public static boolean isUTF8( byte[] buffer ){
		
		int len = buffer.length;
		
		int asciiCnt = 0;
		int multiCnt = 0;
		int i;
		for ( i = 0 ; i < len ; i ++ ) {
			
			// Only 0x00 to 0x7F pass here. The signed comparisons below work because each range
			// lies within negative byte values.
			if ( ( buffer[i] &  0x7F ) == buffer[i] ) {
				asciiCnt ++;
					
			} else if ( (byte) 0xC0 <= buffer[i] && buffer[i] <= (byte) 0xDF ) {
				if ( i + 1 < len  &&  (byte) 0x80 <= buffer[i+1] && buffer[i+1] <= (byte) 0xBF ) {
					multiCnt += 2;
					i += 1;
				}
				
			} else if ( (byte) 0xE0 <= buffer[i] && buffer[i] <= (byte) 0xEF ) {
				if ( i + 2 < len && (byte) 0x80 <= buffer[i+1] && buffer[i+1] <= (byte) 0xBF &&
						(byte) 0x80 <= buffer[i+2] && buffer[i+2] <= (byte) 0xBF ) {
					multiCnt += 3;
					i += 2;
				}
			}
			
		}
		
		
		if ( asciiCnt == len ) 
			return false;
		
		// The divisor is at least 1 here. Example: with 100 non-ASCII bytes of which 97 are in
		// sequences, percent is 97, which is true only if more than 30 bytes matched.
		int percent = multiCnt * 100 / ( len - asciiCnt );
		
		if ( percent > 98 )
			return true;
		else
			return ( percent > 95  &&  multiCnt > 30 );
		
		
	}



}
