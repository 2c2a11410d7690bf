/*
 * Callback with two hooks, one taking an exception and one taking a message.
 */
package app.resources;

public interface ErrorCallback {

    void onError(Exception ex);

    void onMessage(String message);
}
