/*
 * Operations to cancel or terminate a call in progress.
 */
package com.velnofen.sip.equips.signal;

public interface CallingProgressHandler {
	public void cancel()
			throws IllegalStateException;
	
	public void terminate()
			throws IllegalStateException;
}
