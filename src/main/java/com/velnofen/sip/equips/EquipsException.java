package com.velnofen.sip.equips;

import java.util.Arrays;

/**
 * Base of the equips exceptions: an error code, a sub-code that tells the cases of one code apart,
 * and the arguments of the message. It is unchecked, for CallingProgressHandler.cancel() lets a
 * SignalingException through an interface that declares none.
 */
public class EquipsException extends RuntimeException {
	private final int errorCode;

	private final Object[] args;

	private int subErrorCode;

	public EquipsException(int errorCode) {
		this(errorCode, null, null);
	}

	public EquipsException(int errorCode, Throwable cause) {
		this(errorCode, null, cause);
	}

	public EquipsException(int errorCode, Object[] args) {
		this(errorCode, args, null);
	}

	public EquipsException(int errorCode, Object[] args, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getSubErrorCode() {
		return subErrorCode;
	}

	public void setSubErrorCode(int subErrorCode) {
		this.subErrorCode = subErrorCode;
	}

	public String getMessage() {
		return "code=[" + errorCode + "-" + subErrorCode + "]"
			+ (args == null ? "" : ", args=" + Arrays.asList(args));
	}
}
