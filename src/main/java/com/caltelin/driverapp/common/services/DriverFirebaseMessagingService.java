package com.caltelin.driverapp.common.services;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;

import com.caltelin.ApplicationClass;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import timber.log.Timber;

/**
 * Receives the push messages. Each data message is handed to FCMDataHandlerWorker, which decides
 * between in-app UI and a system notification.
 */
public class DriverFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // The keys are the ones FCMDataHandlerWorker reads back from its input data.
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String type = data.get("type");
            String body = data.get("body");
            String payload = data.get("payload");
            Timber.i("message received, type: " + type);
            WorkManager.getInstance(getApplicationContext()).enqueue(FCMDataHandlerWorker.createRequest(title, type, body, payload));
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        try {
            // Marked as not yet sent, so the new token is pushed to the server on its next update.
            ApplicationClass applicationClass = (ApplicationClass) getApplication();
            applicationClass.setFcmToken(token);
            applicationClass.setIsFCMTokenUpdated(false);
        } catch (Exception e) {
            Timber.i(e);
        }
    }
}
