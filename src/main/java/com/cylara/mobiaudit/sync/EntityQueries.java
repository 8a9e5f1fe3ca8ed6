/*
 * Builds JSON query bodies for named entities, posts them to a server's /api/v2/query endpoint
 * with a bearer token, and unpacks the responses. queryByUuids combines Equals-on-uuid filters
 * under one OR and passes the body to postQuery, which targets the profile's base URL. The entity
 * getters hand the raw response to SyncRecordParser and read it back under the same entity name.
 * fetchAccessToken runs an AuthorizationTask over the auth state loaded for a realm.
 */
package com.cylara.mobiaudit.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.sync.records.SyncRecord;
import com.cylara.mobiaudit.sync.records.SyncRecordParser;
import com.cylara.mobiaudit.sync.records.auth.AuthorizationTask;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EntityQueries {

  /**
   * Runs an AuthorizationTask with the stored auth state for this realm and returns whatever
   * string get() yields.
   */
  public static String fetchAccessToken(final String realm) {
    net.openid.appauth.AuthState authState = BaseApplication.getInstance()
        .getMainScreen()
        .loadConfig(realm);

    return new AuthorizationTask(
        BaseApplication.getAppContext(),
        authState,
        createClientAuth()).
        get();
  }

  public static String queryFormFields(String token, Profile profile, String key) {
    // Looks up a single Forms record, using the key as its uuid.
    String response = queryByUuids(token, profile.getUrl(), "Forms", new String[] { key });

    // Walks data.Forms[0].fields.JSON; an empty Forms array makes get(0) throw, and a missing
    // object along the path gives a null that fails on the next call.
    return JsonParser.parseString(response)
        .getAsJsonObject()
        .getAsJsonObject("data")
        .getAsJsonArray("Forms")
        .get(0)
        .getAsJsonObject()
        .getAsJsonObject("fields")
        .get("JSON")
        .getAsString();
  }

  private static String postQuery(String accessToken, String url, String body) {
    HttpRequest request = new HttpRequest();
    request.addHeader("Content-Type", "application/json");
    request.addHeader("Authorization", "Bearer " + accessToken);
    // Locale.US keeps the formatting independent of the device locale; a base of "srv" becomes
    // "srv/api/v2/query".
    request.setUrl(String.format(Locale.US, "%s/api/v2/query", url));
    request.setBody(body);

    return request.execute();
  }

  /**
   * Queries the given entity for records matching any of the given uuids.
   */
  public static String queryByUuids(String token, String url, String entity, String[] uuids) {
    JsonArray filter = new JsonArray();

    // Each uuid becomes one clause, so ["a","b"] gives
    // [{"Equals":{"uuid":"a"}},{"Equals":{"uuid":"b"}}]; an empty array leaves the OR list empty.
    for (String uuid : uuids) {
      JsonObject query = new JsonObject();
      query.addProperty("uuid", uuid);

      JsonObject equals = new JsonObject();
      equals.add("Equals", query);

      filter.add(equals);
    }

    // JsonPrimitive.toString quotes and escapes the entity name, so quotes inside it cannot end
    // the string early.
    String body = "{\"entity\": " + new JsonPrimitive(entity).toString()
        + ", filter: [ {\"OR\": " + filter.toString() + " }]}";

    return postQuery(token, url, body);
  }

  public static List<SyncRecord> getWorkAllocations(String token, Profile profile) {
    // Matches allocations whose AssignedTo contains the profile's username, which is quoted and
    // escaped the same way.
    String body = "{\"entity\": \"WorkAllocations\", filter: [{ \"Contains\": { \"AssignedTo\": "
        + new JsonPrimitive(profile.getUsername()).toString() + " } }]}";

    String response = postQuery(token, profile.getUrl(), body);

    // The list is read under the same entity name that the query body uses.
    return SyncRecordParser.parse(response).getList("WorkAllocations");
  }

  public static Map<String, SyncRecord> getLocations(String token, Profile profile, String[] uuids) {
    String response = queryByUuids(token, profile.getUrl(), "Locations", uuids);

    return SyncRecordParser.parse(response).getMap("Locations");
  }

  public static net.openid.appauth.ClientAuthentication createClientAuth() {
    return new net.openid.appauth.ClientSecretBasic("YOUR_CLIENT_SECRET");
  }

  public static Map<String, SyncRecord> getSurveyForms(String token, Profile profile, String[] uuids) {
    String response = queryByUuids(token, profile.getUrl(), "SurveyForms", uuids);

    return SyncRecordParser.parse(response).getMap("SurveyForms");
  }

  public static Map<String, SyncRecord> getEntitiesByUuid(String token, String url, String entity, String[] uuids) {
    String response = queryByUuids(token, url, entity, uuids);

    // The map is keyed by the caller's entity name, which must match the response's top-level
    // collection.
    return SyncRecordParser.parse(response).getMap(entity);
  }
}
