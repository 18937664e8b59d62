package com.fenvetro.jnlp.platform;

public enum PlatformArch {
	/*
	 * Names and description of JVM arches are not well standartizated.
	 * It seems, store well known variants for a while is possible:
	 * - x86, amd64, x86_64, x86and64 for intel 64-bit
	 * - x86, i386 for intel 32-bit
	 * - arm, arm64, aarch64 for arm
	 * - arm32, arm-32 for 32-bit arm
	 */

	X86("x86", ""),
	ARM("arm", "arm");

	private final String resourceAttr;
	private final String fileNamePart;

	PlatformArch(String resourceAttr, String fileNamePart){
		this.resourceAttr = resourceAttr;
		this.fileNamePart = fileNamePart;
	}

	public String getResourceAttr() {
		return resourceAttr;
	}

	public String getFileNamePart() {
		return fileNamePart;
	}
}
