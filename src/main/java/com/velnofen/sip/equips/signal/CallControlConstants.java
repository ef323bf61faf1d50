/*
 * Names of request attributes used for third-party call control: flow, timeout, caller, callee and
 * monitor.
 */
package com.velnofen.sip.equips.signal;

public interface CallControlConstants {
	public static final String RATTR_3PCC_FLOW    = "3pcc.flow";
	public static final String RATTR_3PCC_TIMEOUT = "3pcc.timeout";
	public static final String RATTR_3PCC_CALLER  = "3pcc.caller";
	public static final String RATTR_3PCC_CALLEE  = "3pcc.callee";
	public static final String RATTR_3PCC_MONITOR = "3pcc.monitor";
}
