package net.belsalin.tut;

/**
 * Base DZ view. For app frame to use
 * This can continue to be extended to support more functionality
 */
public interface DZView {
    /**
     * Get context title to display at ActionBar
     * @return Fragment context title as shown in the ActionBar
     */
    String getContextTitle();

    /**
     * Event called when the current fragment enters foreground
     */
    void onForeground();

    /**
     * Event called when current fragment receives a message
     * @param msg Message identity
     */
    void onMessage(String msg);
}
