/*
 * Holds one entry of a cell structure's definition list, which Gson fills by mapping short JSON
 * keys such as a_name and q_text onto readable field names.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CellDefinition {

    @SerializedName("a_name")
    public String answerName;

    @SerializedName("a_text")
    public String answerText;

    @SerializedName("fam_id")
    public long familyId;

    @SerializedName("hor_idx")
    public long horizontalIndex;

    @SerializedName("ord_idx")
    public long orderIndex;

    @SerializedName("q_name")
    public String questionName;

    @SerializedName("q_text")
    public String questionText;
}
