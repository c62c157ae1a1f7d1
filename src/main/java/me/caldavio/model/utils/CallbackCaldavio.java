package me.caldavio.model.utils;

/**
 * Result callback of the library's requests: the producer sets the success flag, then runs it.
 */
public abstract class CallbackCaldavio implements Runnable {

    /**
     * This stays false until the producer sets it, so run must not be called earlier.
     */
    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    @Override
    public abstract void run();
}
