package com.sollavo.core.clients;

import android.content.Context;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeaturesModel;
import com.sollavo.core.models.StationInfoModel;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Scanner;

/**
 * Holds what the station's settings say: client features, app features and the current station.
 * They are loaded at start from the settings file in the assets.
 */
public class SollavoDataStore {

    public static final String SETTINGS_FILE = "config.json";

    private static SollavoDataStore instance;

    private ClientFeaturesModel clientFeatures;
    private FeaturesModel featuresModel;
    private StationInfoModel currentStationInfo;

    public static SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    /**
     * Reads the settings file into this store and AppConfigDataStore. The client features' Firebase
     * keys are kept in the preferences for a start without them.
     */
    public void load(Context context) throws IOException, JSONException {
        JSONObject settings;
        try (Scanner scanner = new Scanner(context.getAssets().open(SETTINGS_FILE), "UTF-8")) {
            settings = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        AppConfigDataStore.getInstance().load(settings.getJSONObject("app_config"));
        featuresModel = new FeaturesModel(settings.getJSONObject("features"));
        currentStationInfo = new StationInfoModel(context, settings.getJSONObject("station"));
        JSONObject features = settings.optJSONObject("client_features");
        setClientFeatures(features == null ? null : new ClientFeaturesModel(features));
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    public void setClientFeatures(ClientFeaturesModel clientFeatures) {
        this.clientFeatures = clientFeatures;
        if (clientFeatures != null && clientFeatures.getFirebaseKeys() != null) {
            PreferenceSettings.getInstance().setFirebaseKeys(clientFeatures.getFirebaseKeys());
        }
    }

    public FeaturesModel getFeaturesModel() {
        return featuresModel;
    }

    public StationInfoModel getCurrentStationInfo() {
        return currentStationInfo;
    }
}
