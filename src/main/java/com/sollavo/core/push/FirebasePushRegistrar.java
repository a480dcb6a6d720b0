/*
 * Sets up a Firebase app from keys taken from cached client features or, failing that, from stored
 * preferences, then fetches the instance ID token and posts it to the server. configureFirebase
 * picks the key source and calls initFirebaseApp only when no Firebase app exists yet.
 * initFirebaseApp builds the app when all three keys are non-empty, turns on messaging auto-init
 * and calls requestToken. The completion listener in requestToken hands the token to
 * sendTokenToServer, which posts it only when preferences report FCM as the push channel.
 */
package com.sollavo.core.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PushRegistrationRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

public class FirebasePushRegistrar {

    //==========================================================================
    //                              Instance
    //==========================================================================

    private static FirebasePushRegistrar instance;
    /**
     * Private, so the only instance comes from getInstance.
     */
    private FirebasePushRegistrar() {}

    /**
     * The project ID is hard-coded in initFirebaseApp, so only the three per-client keys are
     * checked; an empty value in any of them blocks initialization.
     */
    private boolean canInitFirebase(FirebaseKeys keys) {
        return !TextUtils.isEmpty(keys.getFirebaseAppId())
                && !TextUtils.isEmpty(keys.getFirebaseApiKey()) && !TextUtils.isEmpty(keys.getDatabaseUrl());
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object on every
     * later call.
     */
    public static FirebasePushRegistrar getInstance() {
        if (instance == null) {
            instance = new FirebasePushRegistrar();
        }
        return instance;
    }

    // ==========================================================================
    //                              public methods
    //==========================================================================

    public boolean configureFirebase(Context context) {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        FirebaseKeys firebaseKeys;
        // Client features win whenever they exist, even if their getFirebaseKeys returns null; in
        // that case the method returns false and does not fall back to preferences.
        if (clientFeatures != null) {
            firebaseKeys = clientFeatures.getFirebaseKeys();
            Log.d("FirebaseMessaging", "Get Firebase keys from ClientFeatures");
        } else {
            firebaseKeys = PreferenceSettings.getInstance().getFirebaseKeys();
            Log.d("FirebaseMessaging", "Get Firebase keys from Preferences");
        }
        if (firebaseKeys == null || context == null) {
            return false;
        } else if (!isInitialized(context)) {
            return initFirebaseApp(context, firebaseKeys);
        }
        return true;
    }

    public boolean initFirebaseApp(Context context, FirebaseKeys firebaseKeys) {
        // Example: with no app yet and all three keys set, the app is built and the token
        // requested (true); with an empty API key, nothing is built (false).
        if (FirebaseApp.getApps(context).size() == 0) {
            if (canInitFirebase(firebaseKeys)) {
                FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setProjectId("sollavo-white-label-apps")
                        .setApiKey(firebaseKeys.getFirebaseApiKey())
                        .setApplicationId(firebaseKeys.getFirebaseAppId())
                        .setDatabaseUrl(firebaseKeys.getDatabaseUrl())
                        .build());
                if (FirebaseApp.getInstance() != null) {
                    Log.d("FirebaseMessaging", "Firebase successful initialized");
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    requestToken();
                    return true;
                }
            }
            // Reached when any key is empty or FirebaseApp.getInstance returned null.
            return false;
        } else {
            // Even with an existing app, auto-init is enabled again and a fresh token request is
            // made, so the server still receives the current token.
            Log.d("FirebaseMessaging", "Firebase app already exists. No need to re-init it");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            requestToken();
            return true;
        }
    }

    public boolean isInitialized(Context context) {
        return FirebaseApp.getApps(context).size() != 0;
    }

    public void requestToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task or a null result drops the token without retry; nothing
                        // reports the failure to the caller.
                        if (task.isSuccessful() && task.getResult() != null) {
                            String token = task.getResult().getToken();
                            sendTokenToServer(token);
                        }
                    }
                });
    }

    public void sendTokenToServer(String token) {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // With FCM not the current channel, the token is not sent at all; on success or failure
        // the outcome is only logged.
        if (settings.isFCM()) {
            new PushRegistrationRequest(token, true).send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    Logger.logD("FirebasePush: Firebase registration token successfully sent to server");
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String response) {
                    Logger.logD("FirebasePush: Firebase registration token failed sent to server");
                }
            });
        }
    }
}
