package com.caltelin.driverapp.common.network;

/**
 * The answer of an asynchronous call: a result, or a message saying why there is none.
 */
public interface OnResponseListener<T> {
    void onSuccess(T data);

    void onFailure(String errorMessage);
}
