package com.torlelin.image.agent.android.adb.screen.injector;

/**
 * Reads run-length encoded 16-bit little-endian values from a byte buffer:
 * a value that repeats is followed by a repeat count.
 *  */
class RepeatingShortReader {

	byte[] buffer = null;
	public RepeatingShortReader(byte[] bytes) {
		buffer = bytes;
	}
	
	int position = 0;
	
	boolean inRepeat = false;
	int repeatCount = 0;
	int repeatIndex = 0;
	
	int lastValue = Integer.MAX_VALUE;
	public int getNext() {
		// A single trailing byte is ignored; Integer.MAX_VALUE marks the end, which cannot be
		// mistaken for a 16-bit value.
		if(position+1>=buffer.length) {
			
			return Integer.MAX_VALUE;	// end of buffer
			
		} else {
			
			if(!inRepeat) {
				
				int combined = ((buffer[position+1] << 8) & 0xFF00) | (buffer[position] & 0xFF);
				
				position+=2;
				
				// A value equal to the previous one is a repeat marker, and the next 16 bits are
				// the count of further copies.
				if(lastValue == combined) {
					if(position<buffer.length) {
						if(position+1<buffer.length) {
							repeatCount = ((buffer[position+1] << 8) & 0xFF00) | (buffer[position] & 0xFF);
							position+=2;

							if(repeatCount!=0){
								inRepeat = true;
							}
							//we already returned the first value
							repeatIndex = 1;						
						}

					// lastValue is reset so a third equal value starts a new pair instead of
					// another count.
					if(!inRepeat) {
						lastValue = Integer.MAX_VALUE;
						return combined;
					}
					}
				}
				lastValue = combined;
				
			} else {
				// The final repeat clears lastValue so a following equal value is read as a fresh
				// value, not as a marker.
				if(repeatIndex>=repeatCount) {
					inRepeat = false;
					int t = lastValue;
					lastValue = Integer.MAX_VALUE;
					return t;
				}
				repeatIndex++;
			}
	
			
			return lastValue;
		}
		
	}
	
}
