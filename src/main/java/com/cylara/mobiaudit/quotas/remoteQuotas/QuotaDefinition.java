/*
 * Gson-mapped quota definition holding its id, client id, a one-character type, the hlq flag and
 * the cell structures under the JSON key structure.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuotaDefinition {

    @SerializedName("structure")
    public List<CellStructure> cellStructures;

    @SerializedName("client_id")
    public long clientId;

    public long id;

    public char type;

    public boolean hlq;
}
