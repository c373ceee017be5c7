/*
 * Callback receiving each event as one String payload, installed with Bridge.setObserver.
 */
package cyravik;

public interface Observer {
    void onEvent(String payload);
}
