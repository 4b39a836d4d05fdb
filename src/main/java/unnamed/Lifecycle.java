/*
 * Callbacks to initialize a component with its MIDlet, environment table and splash view, then
 * activate, deactivate and suspend it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public interface Lifecycle
{
    void initialize(MIDlet midlet, Hashtable environment, SplashView peer);

    void activate();

    void deactivate();

    void setSuspended(boolean suspended);
}
