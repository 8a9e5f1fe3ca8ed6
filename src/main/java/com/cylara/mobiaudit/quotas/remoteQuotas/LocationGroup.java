/*
 * Gson-mapped location group that pairs an index with one string read from the JSON key loc_csv.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class LocationGroup {

    @SerializedName("idx")
    public long idx;

    @SerializedName("loc_csv")
    public String locationCSV;
}
