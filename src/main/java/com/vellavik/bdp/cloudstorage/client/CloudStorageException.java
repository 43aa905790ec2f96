/*
 * Carries the service's result code and message as "code: msg".
 */
package com.vellavik.bdp.cloudstorage.client;

/**
 * 服务返回非"0"结果码时抛出
 */
public class CloudStorageException extends Exception {

    public CloudStorageException(String code, String msg) {
        super(code + ": " + msg);
    }

}
