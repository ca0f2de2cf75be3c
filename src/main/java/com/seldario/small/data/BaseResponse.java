/*
 * Generic envelope for server responses: the payload goes in data, problems in a list of errors,
 * and a token travels alongside. Success simply means the error list is null or empty, and the
 * builder-style methods return this so a response can be filled and passed on in one expression.
 */
package com.seldario.small.data;

import java.util.ArrayList;

public abstract class BaseResponse<T> {

    public T data;
    public ArrayList<Error> errors;
    public String token;

    public boolean isSuccess() {
        return errors == null || errors.isEmpty();
    }

    /**
     * Keeps any errors already present; only an error-free response gets the generic network
     * message, so an earlier server error is never hidden.
     */
    public BaseResponse<T> defaultError(Exception e) {
        if(errors == null || errors.isEmpty()) {
            errors = new ArrayList<>();
            Error error = new Error();
            error.message = "请检查您的网络";
            errors.add(error);
        }
        return this;
    }

    public BaseResponse<T> error(int code) {
        if(errors == null) {
            errors = new ArrayList<>();
        }
        // The new error carries only a code, so firstError returns its null message if it comes
        // first.
        Error error = new Error();
        error.code = code;
        errors.add(error);
        return this;
    }

    public BaseResponse<T> addError(Error error) {
        if(errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error);
        return this;
    }

    public BaseResponse<T> setData(T data) {
        this.data = data;
        return this;
    }

    /**
     * Returns "" when there are no errors; otherwise the first message, which may itself be null.
     */
    public String firstError() {
        String result = "";
        if(errors != null && errors.size() > 0) {
            result = errors.get(0).message;
        }
        return result;
    }

    /**
     * Returns -1 when there are no errors.
     */
    public int firstErrorCode() {
        int result = -1;
        if(errors != null && errors.size() > 0) {
            result = errors.get(0).code;
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "data=" + data +
                ", errors=" + errors +
                ", token='" + token + '\'' +
                '}';
    }


    /**
     * Marker interface with no members, implemented by some payload types.
     */
    public interface KeyData{

    }
}
