/*
 * Receives each Firebase push message and hands its data map to a new PushHandler. Duplicate
 * suppression still applies across messages because PushHandler keeps its seen set statically.
 */
package com.renretra.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * PushListener
 * Receives push messages and hands their data to the PushHandler
 */
public class PushListener extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // The result is not used; a message that is not shown is only logged by the handler.
        new PushHandler(this, message.getData()).showNotification();
    }
}
