package kd.fi.pa.engine.exception;

import kd.bos.exception.KDBizException;

public class PABusinessException extends KDBizException {

    private static final long serialVersionUID = 1L;

    private final PABusinessErrorCodeBox errorCode;

    public PABusinessException(PABusinessErrorCodeBox errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public PABusinessException(Throwable cause, PABusinessErrorCodeBox errorCode, String msg) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public PABusinessErrorCodeBox getErrorCode() {
        return errorCode;
    }
}
