package gui;

import java.util.EventListener;

/**
 * Listener for text messages.
 */
interface MessageListener 
extends EventListener 
{
    /**
     * Called with a message.
     * @param message
     */
	void onMessage(final String message);
}
