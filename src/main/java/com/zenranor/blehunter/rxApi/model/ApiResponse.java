/*
 * Generic response envelope carrying an error message, an integer ret code, a typed data payload
 * and an hmac string.
 */
package com.zenranor.blehunter.rxApi.model;

public class ApiResponse<T> {
    public String error;
    public int ret;
    public T data;
    public String hmac;
}
