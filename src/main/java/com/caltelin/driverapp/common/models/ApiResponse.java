package com.caltelin.driverapp.common.models;

/**
 * The outcome of a call made outside Retrofit's callbacks: the data on success, otherwise the
 * error message; code is the HTTP status (or a negative code when no answer came).
 */
public class ApiResponse<T> {
    public T data;
    public int code;
    public String error;

    public ApiResponse(T data, int code, String error) {
        this.data = data;
        this.code = code;
        this.error = error;
    }

    public boolean isSuccess() {
        return code == 200 && data != null;
    }
}
