package com.fenvetro.suit.rollback;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.IOUtils;

import java.io.File;

/**
 * <code>SuitCleanup</code> main goal is to delete some directory
 * and restart the application after that.
 * <code>SuitCleanup</code> get two arguments:
 * <b>directory to delete</b> and <b>parameter to set <code>appRoot</code></b>. 
 */
public class SuitCleanup {
	
	public static final int WAIT_TIME = 250;
	public static final int TRY_COUNT = 10;
	
	private SuitCleanup() {
	}
	
	public static void main(String[] args) throws InterruptedException {
		System.setProperty("appRoot", args[1]);
		Thread.sleep(WAIT_TIME);
		for (int i = 0; i < TRY_COUNT; i++) {
			if (IOUtils.deleteDirectory(new File(args[0]))) {
				break;
			}
			Thread.sleep(WAIT_TIME);
		}
		Platform.getInstance().restartApplication();
	}
}
