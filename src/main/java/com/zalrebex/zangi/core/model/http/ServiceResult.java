package com.zalrebex.zangi.core.model.http;

/**
 * The server's answer to a request: its status, an optional message and the body of type T.
 */
public class ServiceResult<T> {

    private ServiceResultEnum status = ServiceResultEnum.FAILED;
    private String message;
    private T body;

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    public boolean isOk() {
        return status == ServiceResultEnum.SUCCESS;
    }
}
