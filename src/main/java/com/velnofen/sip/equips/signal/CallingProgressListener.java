/*
 * Callback that receives each CallingProgress status change.
 */
package com.velnofen.sip.equips.signal;

import java.util.EventListener;

public interface CallingProgressListener extends EventListener {
	public void statusChanged(CallingProgress progress);
}
