/*
 * Reads and writes an AppAuth AuthState as JSON through StorageFiles, keyed by a fixed prefix and
 * a filename given per call. Loading returns null both when nothing is stored and when the stored
 * JSON fails to parse, so callers see either case as no saved state.
 */
package com.cylara.maj.view.profile.storage;

import android.content.Context;

import com.cylara.mobiaudit.model.StorageFiles;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Handles storage and loading of a profile's authorization state.
 */
public class ProfileStorage {

    private final String prefix;

    public ProfileStorage(String prefix, Context context) {
        this.prefix = prefix;
    }

    public AuthState loadConfig(String filename) {

        String jsonInFile = StorageFiles.readAstate(prefix, filename);

        if (jsonInFile != null) {

            // File exists load it.
            try {
                return AuthState.jsonDeserialize(jsonInFile);
            } catch (JSONException jsonError) {
                // Ignore problems.
            }
        }

        return null;
    }

    public void saveConfig(String filename, AuthState astate) {

        // astate must be non-null, because it is serialized directly.
        StorageFiles.writeAstate(prefix, filename, astate.jsonSerializeString());
    }

}
