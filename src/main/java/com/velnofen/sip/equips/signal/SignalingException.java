/*
 * Exception for errors caught in the signaling part, created by every constructor with the error
 * code ERROR_CODE_BASE (500) through EquipsException. The constructors differ only in what they
 * pass on: message arguments as an Object array, a cause, or a single message string. The variants
 * that take an int also set a sub error code, for which the constants below are the named values.
 */
package com.velnofen.sip.equips.signal;

import com.velnofen.sip.equips.EquipsException;

/**
 * シグナリングパートでキャッチされた例外 
 */
public class SignalingException extends EquipsException {
    
    /** エラーコードベース */
    public static final int ERROR_CODE_BASE = 500;
    
    /**
     * 状態遷移エラー（通知先無し）
     */
    public static final int UNKNOWN_PARTY = 1;
    /**
     * 状態遷移エラー（通知セッション無し）
     */
    public static final int UNKNOWN_SESSION = 2;
    /**
     * 状態遷移エラー（3PCCリクエストのキュー滞留）
     */
    public static final int TOO_MANY_3PCC_REQUESTS = 3;
    /**
     * CANCEL正常
     */
    public static final int CANCEL_3PCC_OK = 4;
    /**
     * CANCEL異常
     */
    public static final int CANCEL_3PCC_NG = 5;
    /**
     * セッション終了正常
     */
    public static final int TERMINATE_3PCC_OK = 4;
    /**
     * セッション終了異常
     */
    public static final int TERMINATE_3PCC_NG = 5;

    /**
     * コンストラクタ
     */
    public SignalingException() { super(ERROR_CODE_BASE); }
    
    /**
     * コンストラクタ
     */
    public SignalingException(Throwable cause) {
        super(ERROR_CODE_BASE, cause);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(Object[] args) {
        super(ERROR_CODE_BASE, args);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(Object[] args, Throwable cause) {
        super(ERROR_CODE_BASE, args, cause);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(String msg) {
        // A single message becomes a one-element argument array, e.g. "x" gives {"x"}.
        super(ERROR_CODE_BASE, new Object[]{msg});
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(String msg, Throwable cause) {
        super(ERROR_CODE_BASE, new Object[]{msg}, cause);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(int subErrorCode) {
        // The main code stays 500 and the sub code is set after it, e.g. UNKNOWN_PARTY gives 500
        // with sub code 1.
        super(ERROR_CODE_BASE);
        setSubErrorCode(subErrorCode);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(Throwable cause, int subErrorCode) {
        super(ERROR_CODE_BASE, cause);
        setSubErrorCode(subErrorCode);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(Object[] args, int subErrorCode) {
        super(ERROR_CODE_BASE, args);
        setSubErrorCode(subErrorCode);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(Object[] args, Throwable cause, int subErrorCode) {
        super(ERROR_CODE_BASE, args, cause);
        setSubErrorCode(subErrorCode);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(String msg, int subErrorCode) {
        // Combines the one-element message array of the String constructor with a sub code set
        // after the base code.
        super(ERROR_CODE_BASE, new Object[]{msg});
        setSubErrorCode(subErrorCode);
    }
    
    /**
     * コンストラクタ
     */
    public SignalingException(String msg, Throwable cause, int subErrorCode) {
        super(ERROR_CODE_BASE, new Object[]{msg}, cause);
        setSubErrorCode(subErrorCode);
    }
}
