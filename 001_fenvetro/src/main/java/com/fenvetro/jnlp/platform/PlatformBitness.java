/*
 * Pointer widths of 32 and 64 bits, each able to say whether it matches the bitness the Platform
 * singleton reports for the operating system or the running JRE.
 */
package com.fenvetro.jnlp.platform;

public enum PlatformBitness {
	X32(32),
	X64(64);

	private final int bitness;

	PlatformBitness(int bitness){
		this.bitness = bitness;
	}

	public int getBitness() {
		return bitness;
	}

	public boolean isOsBitness(){
		return  this == Platform.getInstance().getOSBitness();
	}

	public boolean isJREBitness(){
		return  this == Platform.getInstance().getJREBitness();
	}
}
