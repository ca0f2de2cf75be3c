package com.seldario.small.data;

/**
 * One entry of a response's errors list.
 */
public class Error {
    public int code;
    public String message;

    @Override
    public String toString() {
        return "Error{code=" + code + ", message='" + message + "'}";
    }
}
