/*
 * A platform business exception with a message and, in one form, a cause; both constructors also
 * take an error kind.
 */
package kd.fi.pa.engine.exception;

import kd.bos.exception.KDBizException;

public class PABusinessException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PABusinessException(PABusinessErrorCodeBox errorCode, String msg) {
        super(msg);
    }

    public PABusinessException(Throwable cause, PABusinessErrorCodeBox errorCode, String msg) {
        super(msg, cause);
    }
}
