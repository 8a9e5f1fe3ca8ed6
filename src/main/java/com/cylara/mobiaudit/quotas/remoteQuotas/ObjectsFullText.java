/*
 * Gson-mapped text record for one proto_id that carries question and answer names and texts
 * together with language and localization strings.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class ObjectsFullText {

    @SerializedName("a_name")
    public String answerName;

    @SerializedName("a_text")
    public String answerText;

    @SerializedName("lang")
    public String language;

    @SerializedName("loc")
    public String localization;

    @SerializedName("proto_id")
    public long protoId;

    @SerializedName("q_text")
    public String questionText;

    /**
     * Java code must use the spelling qustionName; the JSON key stays q_name.
     */
    @SerializedName("q_name")
    public String qustionName;
}
