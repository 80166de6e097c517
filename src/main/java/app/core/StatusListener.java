package app.core;

/**
 * Interface that define a status listener.
 */
public interface StatusListener {

    /**
     * Called to notify a status message.
     */
    public void onStatus(String statusMsg);
}
