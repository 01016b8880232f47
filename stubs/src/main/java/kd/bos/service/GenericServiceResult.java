// Stand-in for the host platform: the result of a service of another application.
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {

    private final Boolean success;
    private final String code;
    private final String message;
    private final T data;

    private GenericServiceResult(Boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> GenericServiceResult<T> success(T data) {
        return new GenericServiceResult<>(Boolean.TRUE, "0", null, data);
    }

    public static <T> GenericServiceResult<T> fail(String code, String message) {
        return new GenericServiceResult<>(Boolean.FALSE, code, message, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
