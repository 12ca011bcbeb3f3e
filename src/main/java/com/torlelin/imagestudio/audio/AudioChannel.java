/*
 * Mutable pair of audio line names for one device, one input and one output; either may be null,
 * and the no-argument constructor leaves both null.
 */
package com.torlelin.imagestudio.audio;

public class AudioChannel {

	private String inLine = null;
	private String outLine = null;

	public AudioChannel() { }
	public AudioChannel(String inline, String outline){		
		this.inLine = inline;
		this.outLine = outline;
	}
	
	public String getInLine() {
		return inLine;
	}
	
	public String getOutLine() {
		return outLine;
	}
	
	public void setInLine(String inLineChannel) {
		this.inLine = inLineChannel;
	}
	
	public void setOutLine(String outLineChannel) {
		this.outLine = outLineChannel;
	}

}
