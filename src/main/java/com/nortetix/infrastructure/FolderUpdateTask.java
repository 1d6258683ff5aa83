package com.nortetix.infrastructure;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple utility to periodically hack the lastUpdated datestamp on a folder. 
 * Useful for when you want to suppress the /tmp sweeper or any other operation. 
 */
public class FolderUpdateTask implements Runnable {
	
	private final static Logger log = Logger.getLogger(FolderUpdateTask.class.getName());
	
	private File folderToUpdate;
	/** The length of time to wait between updates.*/
	private long frequency;
	
	public FolderUpdateTask(File folderToUpdate, long frequency) {
		this.folderToUpdate = folderToUpdate;
		this.frequency = frequency;
	}

	public void run() {
		try {
			while(true){
				try {
					// Sleeps first, so the first touch comes one frequency, in milliseconds, after
					// start. A RuntimeException is logged and the loop continues.
					Thread.sleep(frequency);
					updateFolder(folderToUpdate);
				} catch (RuntimeException e) {
					log.log(Level.SEVERE, "Unexpected exception while updating /tmp folder", e);
				}
			}
		} catch (InterruptedException e) {
		   // Interruption is the only exit, and the flag is restored for whoever owns the thread.
		   Thread.currentThread().interrupt();
		   log.info("FolderUpdateThread was interrupted; exiting.");
		}
		
	}
	
	private void updateFolder(File target) {
		// Touches the target and, recursively, everything under it.
		target.setLastModified(System.currentTimeMillis());
		if (target.isDirectory()) {
			File[] files = target.listFiles();
			if (files == null) {
				return;
			}
			for (int n = 0; n < files.length; n++) {
				File eachFile = files[n];
				updateFolder(eachFile);
			}
		}
	}
}
