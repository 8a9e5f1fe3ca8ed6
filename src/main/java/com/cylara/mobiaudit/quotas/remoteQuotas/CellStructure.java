/*
 * Describes one quota cell as parsed by Gson: its id, group index, two name strings and its
 * CellDefinition list from the JSON key definition. The key name_min fills the field name.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CellStructure {

    @SerializedName("cell_id")
    public long cellId;

    @SerializedName("definition")
    public List<CellDefinition> cellDefinitions;

    @SerializedName("gr_idx")
    public long groupIndex;

    @SerializedName("name_min")
    public String name;

    @SerializedName("name_max")
    public String nameMax;
}
