package me.caldavio.model.utils;

/**
 * HTTP result callback: NetworkRequest stores the response body (null on a network error), then
 * runs it.
 */
public abstract class CallbackNetwork implements Runnable {

    /**
     * This stays null until set, and is also null after a network error.
     */
    private byte[] responseBody;

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    @Override
    public abstract void run();
}
