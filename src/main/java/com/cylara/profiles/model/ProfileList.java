package com.cylara.profiles.model;

import com.google.gson.Gson;

import client.msp.api.model.MspEntry;

import java.util.ArrayList;

/**
 * The MSP list of a job-board account, read from the JSON reply of the msplist service:
 * {"identityAlias": "...", "profiles": [{"id", "name", "email", "phone", "url"}, ...]}.
 */
public class ProfileList {

    private String identityAlias;
    private ArrayList<MspEntry> profiles;

    public static ProfileList parse(String json) {
        return new Gson().fromJson(json, ProfileList.class);
    }

    public String getIdentityAlias() {
        return identityAlias;
    }

    public ArrayList<MspEntry> getProfiles() {
        return profiles;
    }
}
