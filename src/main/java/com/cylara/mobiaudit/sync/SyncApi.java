/*
 * Static helpers that send the app's requests to the server at a profile's base URL, mostly under
 * its /mobiaudit paths. Most methods take a Profile and build an HttpRequest from its cookie
 * store, its URL and form-encoded post data that carries the profile's username and password. The
 * build* methods return that request unexecuted for the caller to run, and the rest execute it and
 * return the raw reply or reduce it to a boolean. uploadAttachment works in two steps: it first
 * posts to ask for an upload session, then sends the file in 2 MB multipart chunks to the URL that
 * session returns. getInbox resets the profile's cookie store before its request, and the other
 * profile-based requests here reuse whatever store the profile then holds.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.sync.dao.UploadAttachmentResponse;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; the only fields are the two format templates below, and every method is
 * static.
 */
public class SyncApi {

    /**
     * JSON request template for the attachments dataset, with a single %s that fetchAttachments
     * fills with the URL-encoded survey instance id. SecurityObjectUserID and MiscSettings are
     * sent as JSON null, and the columns list is left empty.
     */
    private static String ATTACHMENTS_QUERY = "{" +
            "\"action\":\"getdata\"," +
            "\"dataset\":{" +
            "\"datasetname\":\"/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments\"," +
            "\"DataCacheDurationInSeconds\":\"1\"," +
            "\"schemacompression\":{" +
            "\"removedefaults\":true," +
            "\"blankrowsetremoveschemadata\":false" +
            "}," +
            "\"datafieldproperties\":{" +
            "\"columns\":[" +
            "]" +
            "}," +
            "\"dataformat\":\"json\"" +
            "}," +
            "\"parameters\":[" +
            "{" +
            "\"name\":\"SecurityObjectUserID\"," +
            "\"value\":null" +
            "}," +
            "{" +
            "\"name\":\"SurveyInstanceIDs\"," +
            "\"value\":\"%s\"" +
            "}," +
            "{" +
            "\"name\":\"MiscSettings\"," +
            "\"value\":null" +
            "}" +
            "]" +
            "}";

    /**
     * Its only %s takes the profile's base URL; fetchAttachments formats it, while
     * uploadDatasetChanges builds its own variant that also carries IdentityAlias.
     */
    private static String DATASET_URL_FORMAT = "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true";

    /**
     * Builds the URL through buildAttachmentUrl, so this request and any direct use of that URL
     * point at the same resource; no post data is set here.
     */
    public static HttpRequest buildAttachmentRequest(Profile profile, String id, String sequence) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        String getAttachmentUrl = buildAttachmentUrl(profile, id, sequence);
        httpRequest.setUrl(getAttachmentUrl);

        return httpRequest;
    }

    public static HttpRequest buildImageRequest(Profile profile, String id, String sequence, int imageType) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        // imageType is appended right after a literal E, so imageType 2 gives ImageType=E2;
        // sequence travels in the password parameter rather than the profile's password.
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getimage&ID=%s&ImageType=E%s&password=%s", profile.getUrl(), StringUtils.urlEncode(id), Integer.toString(imageType), StringUtils.urlEncode(sequence)));

        return httpRequest;
    }

    public static HttpRequest buildAddSurveyRequest(Profile profile, String matrix, String rid, boolean state) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/addSurvey.asp", profile.getUrl()));
        // The boolean state is sent as "1" for true and "0" for false; every other value is
        // URL-encoded.
        httpRequest.setPostData(String.format(Locale.US, "matrix=%s&username=%s&password=%s&rid=%s&state=%s",
                StringUtils.urlEncode(matrix),
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(rid),
                state ? "1" : "0"));

        return httpRequest;
    }

    /**
     * Returns null when step 1 yields nothing, when a chunk's reply cannot be used, or when a
     * non-200 reply carries no error. It returns a response early when any chunk reports an error,
     * and otherwise returns the parsed reply to the last chunk. A JSON syntax error in a chunk
     * reply is rethrown as MediaHubException.
     */
    public static MHUploadAttachmentResponse uploadAttachment(Profile profile, String instanceId, String qID, boolean isInternal,
                                                              String path, String filename, String mediaHubPath, boolean processOnServer)
            throws MediaHubException, IOException {

        MHUploadAttachmentResponse output = null;

        // The file is resolved here but only opened in step 2, so a missing file surfaces as an
        // exception after the session request has already been sent.
        File file = FileStorage.getFile(isInternal, path);

        //1. Obtain upload session data
        //POST /mobiaudit/UploadAttachmentToMediaHub.asp   ->   params:  Username, Password, InstanceID, QuestionID
        String url = String.format(Locale.US, "%s/mobiaudit/UploadAttachmentToMediaHub.asp", profile.getUrl());
        String postData = String.format(Locale.US, "username=%s&password=%s&InstanceID=%s&output=uploadJson&QuestionID=%s",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(instanceId),
                StringUtils.urlEncode(qID));

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);

        String result = httpRequest.execute();

        Gson gson = new Gson();
        // Gson gives null for an empty or null reply, which ends the upload before any file data
        // is read; malformed JSON throws JsonSyntaxException out of this method.
        UploadAttachmentResponse resp1 =
                gson.fromJson(result, UploadAttachmentResponse.class);
        if (resp1 == null) {
            return null;
        }


        // Shorten file names longer than 70 characters, keeping the extension
        String newName = filename;
        // A name of 80 chars ending in ".jpeg" keeps extension ".jpeg" and gets endIndex 67 - 5 =
        // 62, so the result is 62 + "..." + ".jpeg" = 70 chars. A name with no dot, or whose only
        // dot is at index 0, is cut to 67 chars plus "...".
        if (newName.length() > 70) {

            // Get extension if any
            String extension = "";
            int index = newName.lastIndexOf('.');
            if (index > 0) {
                extension = newName.substring(newName.lastIndexOf('.'));
            }

            int endIndex = (70 - 3) - extension.length();

            if (index > 0) {
                newName = filename.substring(0, filename.lastIndexOf('.'));
            }
            if (newName.length() > endIndex) {
                newName = newName.substring(0, endIndex);
            }
            newName = newName + "..." + extension;
        }

        //2. Upload data in 2MB chunks
        {
            // The stream is closed in the finally block, so it is also released when the
            // empty-file check or any early return ends the method.
            FileInputStream inStream = new FileInputStream(file);
            try {
            long fileSize = file.length();
            if (fileSize <= 0) {
                throw new EmptyFileException("Empty file: " + path);
            }

            //2 MB chunk maximum.
            final int BUFFER_SIZE = 2 * 1024 * 1024; //2MB
            byte[] buffer = new byte[BUFFER_SIZE];

            long cur_chunk = 0;
            // Chunk count rounds up: a 5,242,880-byte file gives 5,242,880 / 2,097,152 = 2 with
            // remainder 1,048,576, so 3 chunks numbered 0, 1 and 2.
            long totalChunks = fileSize / BUFFER_SIZE;
            if ((fileSize % BUFFER_SIZE) > 0) {
                totalChunks++;
            }

            // The chunk request goes to the upload URL from step 1 and is given no cookie store;
            // session details travel in the uploadProperties form part instead.
            HttpRequest httpStep2request = new HttpRequest();
            httpStep2request.setUrl(resp1.getUploadUrl());

            String s2Result = null;
            int size = 0;
            // read returns -1 at end of file. The file is non-empty at this point, so the loop
            // runs at least once and s2Result is set before the final parse.
            while ((size = inStream.read(buffer, 0, buffer.length)) > -1) {

                // Resize array if last chunk is smaller than default length
                if (size < BUFFER_SIZE) {
                    // A short read copies the array down to exactly size bytes, so ByteArrayBody
                    // sends only the bytes read. The shorter array is then used as the buffer for
                    // any later reads.
                    buffer = Arrays.copyOfRange(buffer, 0, size);
                }

                MultipartEntity form = new MultipartEntity();
                // The file name part is encoded as UTF-8 and uploadProperties as ASCII; the latter
                // is copied unchanged from the step 1 formData map.
                form.addPart("name", new StringBody(newName, Charset.forName("UTF8")));
                form.addPart("outputAttachmentId", new StringBody("1"));
                form.addPart("instanceID", new StringBody(instanceId));
                form.addPart("uploadProperties", new StringBody(((String) resp1.getFormData().get("uploadProperties")), Charset.forName("ASCII")));
                form.addPart("outputFormat", new StringBody("json"));
                form.addPart("file", new ByteArrayBody(buffer, newName));
                // chunk is the zero-based index of this piece and chunks is the total computed
                // above.
                form.addPart("chunk", new StringBody(Long.toString(cur_chunk)));
                form.addPart("chunks", new StringBody(Long.toString(totalChunks)));

                if (processOnServer) {
                    form.addPart("processErrorsOnServer", new StringBody("1"));
                }

                // Content type and retry count are set again before every chunk post, on the same
                // request object.
                httpStep2request.setContentType(null);
                httpStep2request.setRetryCount(0);

                s2Result = httpStep2request.postMultipart(form);

                // Parse the MediaHub response; if it reports an error, return it
                try {
                    Gson gson2 = new Gson();

                    // A 200 reply, or one with no stored body, is read from s2Result. A non-empty
                    // reply that carries an error stops the upload and is returned, while one
                    // without an error moves on to the next chunk. A null s2Result parses to null,
                    // and the NullPointerException that follows is caught below and returns null.
                    if (httpStep2request.getResponseCode() == 200 || httpStep2request.getResponseBody() == null) {
                        if (!"".equals(s2Result)) {
                            MHUploadAttachmentResponse mhResp = gson2.fromJson(s2Result, MHUploadAttachmentResponse.class);
                            if (mhResp.getError() != null) {
                                return mhResp;
                            }
                        }

                    } else {
                        // Any other status is judged by the stored response body: its error is
                        // returned if present, and null otherwise, so the remaining chunks are not
                        // sent.
                        MHUploadAttachmentResponse mhResp = gson2.fromJson(httpStep2request.getResponseBody(), MHUploadAttachmentResponse.class);

                        if (mhResp.getError() != null) {
                            return mhResp;
                        }
                        return null;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Only a `JsonSyntaxException` is rethrown, wrapped in MediaHubException together with whichever
                    // body was being parsed. Any other exception ends the upload and returns null.
                    if (ex instanceof JsonSyntaxException) {
                        if (httpStep2request.getResponseCode() == 200 || httpStep2request.getResponseBody() == null) {
                            throw new MediaHubException(s2Result, (JsonSyntaxException) ex);
                        } else {
                            throw new MediaHubException(httpStep2request.getResponseBody(), (JsonSyntaxException) ex);
                        }
                    }
                    return null;
                }

                cur_chunk++;
            }

            Gson gson5 = new Gson();
            //Convert the last chunk response from a json string to Object
            output = gson5.fromJson(s2Result, MHUploadAttachmentResponse.class);
            } finally {
                inStream.close();
            }

        }

        return output;

    }

    @SuppressLint("NewApi")
    public static String getInbox(Profile profile) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/GetInbox.asp", profile.getUrl()));

        // The profile's cookie store is reset here, before the request picks it up, so the inbox
        // call begins from the store the profile holds after the reset.
        profile.setCookieStore(null);
        httpRequest.setCookieStore(profile.getCookieStore());

        String version = "";
        try {
            Context ctx = BaseApplication.getAppContext();
            // versionName is read from the package manager; any failure is printed and leaves
            // version as an empty string.
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionName;
        }  catch(Exception ex) {
            ex.printStackTrace();
        }

        int versionNumber = BaseApplication.getVersionCode();

        long rx = -1;
        long tx = -1;

        // Traffic counters are read only on API level 8 or later; otherwise both stay -1, and
        // TrafficStats also reports -1 when it does not support the counters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        }

        String version1 = Build.VERSION.RELEASE;
        // The OS release string is capped at 10 chars, so a 14-char release keeps its first 10; a
        // null release is passed on as is.
        if (version1 != null && version1.length() > 10) {
            version1 = version1.substring(0, 10);
        }

        // isFirstSync is sent as the text "true" or "false", and the byte counters and the version
        // code are inserted as decimal numbers.
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&format=json&showcert=1&showacc=1&deviceOs=Android&deviceManufacturer=%s&deviceModel=%s&deviceOSVersion=%s&deviceFingerPrint=%s&isFirstSync=%s&appRxBytes=%d&appTxBytes=%d&version=%s&versionInt=%d&UTCdates=true&stripTagsInTitles=true&compressed=true&utfnobom=true&keepalive=true&usesession=true&osm=1",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(Build.MANUFACTURER),
                StringUtils.urlEncode(Build.MODEL),
                StringUtils.urlEncode(version1),
                StringUtils.urlEncode(Build.FINGERPRINT),
                StringUtils.urlEncode(profile.isFirstSync ? "true" : "false"),
                rx,
                tx,
                StringUtils.urlEncode(version),
                versionNumber));

        // Returns the raw reply, which the caller parses.
        return httpRequest.execute();
    }

    /**
     * Returns the raw server reply; no success check is done here.
     */
    public static String deleteAttachment(Profile profile, String id) {

        HttpRequest httpRequest = new HttpRequest();
        String url = String.format(Locale.US, "%s/mobiaudit/DeleteAttachment.asp", profile.getUrl());
        String postData = String.format(Locale.US, "username=%s&password=%s&ImageID=%s&keepalive=true&usesession=true", StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), StringUtils.urlEncode(id));
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);

        return httpRequest.execute();
    }

    public static String addHistoryEvent(Profile profile, String instanceId, String eventId, String details,
                                         String startTime, String endTime) {

        String url = String.format(Locale.US, "%s/mobiaudit/addHistoryEvent.asp", profile.getUrl());
        // startTime and endTime are sent in the intParam1 and intParam2 fields, each URL-encoded
        // like the other values.
        String postData = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&eventType=%s&description=%s&intParam1=%s&intParam2=%s",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(instanceId),
                StringUtils.urlEncode(eventId),
                StringUtils.urlEncode(details),
                StringUtils.urlEncode(startTime),
                StringUtils.urlEncode(endTime));

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);

        return httpRequest.execute();
    }

    public static String fetchMspList(Profile profile, CookieStore cookieStore) {

        HttpRequest httpRequest = new HttpRequest();

        // A null store falls back to the profile's own store; fetchDefaultMspList relies on this
        // by passing null.
        if (cookieStore == null) {
            cookieStore = profile.getCookieStore();
        }

        httpRequest.setCookieStore(cookieStore);
        httpRequest.setUrl(String.format(Locale.US, "%s/mystservices/service.asp?action=maj.aggregator.mobiaudit.msplist.get", profile.getUrl()));
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword())));

        return httpRequest.execute();
    }

    /**
     * Streams the resource to storage, reporting through progress, with caching turned off; the
     * result is whatever downloadFile returns.
     */
    public static boolean downloadResource(Profile profile, Resource resource, ProgressListener progress) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setProgressListener(progress);
        httpRequest.setUrl(String.format(Locale.US, "%s/%s", profile.getUrl(), resource.getDownloadPath()));
        String filename = resource.getFilename();
        httpRequest.setCacheEnabled(false);

        // Drops as many leading chars as the path separator has, so with separator "/" a filename
        // "/docs/a.pdf" is saved as "docs/a.pdf". A filename shorter than the separator makes
        // substring throw.
        return httpRequest.downloadFile(false, filename.substring(BaseApplication.getPathSeparator().length()));
    }

    public static boolean uploadDatasetChanges(Profile profile, String identityAlias, String datasetGuid, int dirtyCode, String columns, String datasetRows) {

        HttpRequest httpRequest = new HttpRequest();
        String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
        // Every value is escaped, then quoted or sent as JSON null, and dirtyCode is turned into a
        // string first, so it goes as a quoted string. The whole JSON is then URL-encoded into the
        // post field.
        String postData = "post=" + StringUtils.urlEncode(String.format(Locale.US, "{\"action\":\"getdata\",\"dataset\":{ \"datasetname\" : \"/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData\" }, \"parameters\": [ {\"name\": \"SecurityObjectUserID\",\"value\": null}, { \"name\": \"RawDataSetGUID\", \"value\": %s }, { \"name\": \"RawDataSetDataSyncTypeID\", \"value\": %s }, { \"name\": \"RawDataSetDataColumnIDsString\", \"value\": %s }, { \"name\": \"RawDataSetDataString\", \"value\": %s },{\"name\": \"MiscSettings\",\"value\": null} ] }",
                    StringUtils.quoteOrNull(StringUtils.escapeString(datasetGuid)),
                    StringUtils.quoteOrNull(StringUtils.escapeString("" + dirtyCode)),
                    StringUtils.quoteOrNull(StringUtils.escapeString(columns)),
                    StringUtils.quoteOrNull(StringUtils.escapeString(datasetRows))));

        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);
        httpRequest.setCookieStore(profile.getCookieStore());

        String answer = httpRequest.execute();
        String logLine = "Error uploading dataset changes: " + datasetGuid + " Result: " + answer;

        try {
            // Success needs the path dataset.data[0][0].Status to equal "OK". Any other status
            // logs and returns false, while a parse failure, such as a missing key or a non-JSON
            // reply, logs and is rethrown as RuntimeException.
            JSONObject json = new JSONObject(answer);
            JSONObject dataset = json.getJSONObject("dataset");
            JSONArray data = dataset.getJSONArray("data");
            JSONArray row = data.getJSONArray(0);
            String status = row.getJSONObject(0).getString("Status");

            if (!"OK".equals(status)) {

                ActivityLog.log(profile.getId(), "", "ERROR DSU", logLine);
                return false;
            }

            return true;
        } catch (Exception e) {
            ActivityLog.log(profile.getId(), "", "ERROR DSU", logLine);
            throw new RuntimeException(e);
        }
    }

    public static boolean acceptSurvey(Survey survey) {

        Profile profile = survey.getProfile();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyAccept.asp", profile.getUrl()));
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(survey.getServerID())));

        String message = httpRequest.execute();

        // Accepted only on an exact match of the whole reply, so any change in spacing or an extra
        // field counts as failure.
        return message != null && message.equals("{ \"status\": \"accepted\", \"message\": \"\" }");
    }

    /**
     * Uses no profile or cookie store, only the given credentials and base URL. The result is true
     * only when the reply is JSON whose status is exactly "ok"; an empty reply, non-JSON text or a
     * missing status gives false.
     */
    public static boolean login(String username, String password, String url) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(String.format(Locale.US, "%s/loginProcess.asp", url));
        httpRequest.setPostData(
                String.format(Locale.US, "login=%s&password=%s&mode=service",
                        StringUtils.urlEncode(username),
                        StringUtils.urlEncode(password)));

        String result = httpRequest.execute();

        if (result == null || result.equals("")) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(result);
            return "ok".equals(json.getString("status"));
        } catch (Exception e) {
            return false;
        }

    }

    public static HttpRequest buildProtoSurveyRequest(Profile profile, String ptID, String genVersion) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/GetProtoSurvey.asp?protoid=%s", profile.getUrl(), StringUtils.urlEncode(ptID)));
        // genVersion is inserted without URL encoding, unlike the credentials and the protoid in
        // the query string.
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&newskips=true&jsonrules=true&newGlobalizationFormat=true&genVersion=%s&compressed=true&utfnobom=true&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), genVersion));

        return httpRequest;
    }

    public static String fetchDefaultMspList(Profile profile) {

        // Passes null so fetchMspList uses the profile's own cookie store.
        return fetchMspList(profile, null);
    }

    public static boolean deleteSurvey(Profile profile, String instanceId) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/deleteSurvey.asp", profile.getUrl()));
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&instanceid=%s",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(instanceId)));

        String ans = httpRequest.execute();
        // Success is read from the stat attribute of the reply, which must be exactly "ok".
        return ans != null && "ok".equals(StringUtils.extractAttribute(ans, "stat"));
    }

    public static boolean declineSurvey(Survey survey) {

        Profile profile = survey.getProfile();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyDecline.asp", profile.getUrl()));
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&DeclineReason=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(survey.getServerID()),
                StringUtils.urlEncode(survey.declineReason)));

        String message = httpRequest.execute();

        // Like acceptSurvey, success is an exact match against one fixed JSON reply.
        return message != null && message.equals("{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }");
    }

    public static HttpRequest buildThumbnailRequest(Profile profile, String url) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/GetThumbnail.asp", profile.getUrl()));
        // The thumbnail size is fixed at 160 by 160; the remote URL goes in the URL field.
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&URL=%s&W=%d&H=%d",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(url),
                160, 160)); // width = height = 160

        return httpRequest;
    }

    public static String sendOnboarding(Profile profile) {

        // Version name and code come from BaseApplication, while getInbox reads the name from the
        // package manager.
        String version = BaseApplication.getVersionName();
        int versionNumber = BaseApplication.getVersionCode();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/Onboarding.asp", profile.getUrl()));

        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&version=%s&versionInt=%d&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(version),
                versionNumber));

        return httpRequest.execute();
    }

    public static String fetchSurveyXml(Profile profile, String instanceId, String genVersion) {

        String url = String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(), StringUtils.urlEncode(instanceId));

        // genVersion is inserted as given, while the instance id in the query string is
        // URL-encoded.
        String postData = String.format(Locale.US,
                "username=%s&password=%s&newskips=true&jsonrules=true&genVersion=%s&includeV3summary=true&compressed=true&utfnobom=true&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()), genVersion);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);

        return httpRequest.execute();
    }

    public static boolean sendCompletedSurvey(Survey survey) {

        Profile profile = survey.getProfile();

        String url = String.format(Locale.US, "%s/mobiaudit/SurveySendCompleted.asp", profile.getUrl());
        // The server id is inserted without URL encoding, unlike the credentials.
        String postData = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()), survey.getServerID());

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);

        String result = httpRequest.execute();

        // regex could be:  <Response stat="ok" confirmation="(\w+)"/>
        boolean success = result != null
                && result.startsWith("<Response stat=\"ok\" confirmation=\"")
                && !result.contains("stat=\"error\"")
                && !result.contains("<Error>");

        if (!success) {

            try {

                // The log entry records the reply, or the HTTP response code when there is no
                // reply. A logging failure is only printed, so the caller still gets the result.
                ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(),
                        "ERROR SUBM", "Sync error on submit. Resp: " + (result != null ? result : httpRequest.getResponseCode()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return success;

    }

    public static String unregisterNotification(Profile profile) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()));
        // Uses the same application id, 1001, that registerNotification sends.
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&application=1001",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword())));

        return httpRequest.execute();
    }

    public static String buildAttachmentUrl(Profile profile, String id, String sequence) {

        // id and sequence are both URL-encoded, and the sequence travels in the password query
        // parameter.
        return String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=%s&password=%s", profile.getUrl(), StringUtils.urlEncode(id), StringUtils.urlEncode(sequence));
    }

    public static List<InboxAPIAttachment> fetchAttachments(Profile profile, String instanceId) {

        String url = String.format(Locale.US, DATASET_URL_FORMAT, profile.getUrl());

        String postData;

        try {
            // The instance id is URL-encoded once inside the JSON, then the whole JSON is
            // URL-encoded again as ISO-8859-1 for the post field. An encoding failure prints and
            // returns null.
            postData = String.format(Locale.US, "post=%s",
                    URLEncoder.encode(String.format(Locale.US, ATTACHMENTS_QUERY, StringUtils.urlEncode(instanceId)), "ISO-8859-1"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(url);
        httpRequest.setPostData(postData);

        String response = httpRequest.execute();

        // Reads dataset.data and maps each element to an InboxAPIAttachment; a reply without these
        // keys, or one that is not JSON, throws out of this method.
        JsonElement jsonElement = new JsonParser().parse(response);
        JsonArray attachmentsArray = jsonElement.getAsJsonObject().getAsJsonObject("dataset").getAsJsonArray("data");

        Type attachmentListType = new TypeToken<ArrayList<InboxAPIAttachment>>() {
        }.getType();
        List<InboxAPIAttachment> attachments = new Gson().fromJson(attachmentsArray, attachmentListType);

        return attachments;
    }

    public static String fetchQuotas(Profile profile, String timestampMarker) {
        HttpRequest httpRequest = new HttpRequest();

        // The t parameter is added only when a marker is given; the request carries no post data
        // and is run with executeRaw.
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/GetQuotas.asp?usesession=true&keepalive=true", profile.getUrl())
                + (timestampMarker != null ? ("&t=" + StringUtils.urlEncode(timestampMarker)) : "") );
        httpRequest.setCookieStore(profile.getCookieStore());

        return httpRequest.executeRaw();
    }

    /**
     * The body is sent exactly as given, with no credentials or encoding added.
     */
    public static HttpRequest buildSurveyPostRequest(Profile profile, String body) {

        HttpRequest httpRequest = new HttpRequest();

        String url = String.format(Locale.US, "%s/mobiaudit/SurveyPost.asp", profile.getUrl());

        httpRequest.setPostData(body);
        httpRequest.setUrl(url);
        httpRequest.setCookieStore(profile.getCookieStore());

        return httpRequest;
    }

    public static String registerNotification(Profile profile, String token) {

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format(Locale.US, "%s/mobiaudit/RegisterNotification.asp", profile.getUrl()));
        // Registers the given token for application 1001 and sends the profile id along with it.
        httpRequest.setPostData(String.format(Locale.US, "username=%s&password=%s&application=1001&registration=%s&profile=%s&keepalive=true&usesession=true",
                StringUtils.urlEncode(profile.getUsername()),
                StringUtils.urlEncode(profile.getPassword()),
                StringUtils.urlEncode(token),
                StringUtils.urlEncode(profile.getId())));

        return httpRequest.execute();
    }

    public static String postBlackBox(Profile profile, String payload) {

        final HttpRequest httpRequest = new HttpRequest();

        String deviceId = BaseApplication.getDeviceId(BaseApplication.getAppContext());

        httpRequest.setCookieStore(profile.getCookieStore());
        httpRequest.setUrl(String.format("%s/mobiaudit/BlackBox.asp", profile.getUrl()));
        // The payload is appended after data= with its non-alphanumeric characters escaped rather
        // than URL-encoded; this format call uses the default locale.
        httpRequest.setPostData(String.format("username=%s&password=%s&deviceId=%s&keepalive=true&usesession=true&data=", StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword()), StringUtils.urlEncode(deviceId)) + StringUtils.escapeNonAlphanumeric(payload));

        httpRequest.setCookieStore(profile.getCookieStore());
        String s = httpRequest.execute();
        // A null reply with status 500 is turned into the string "500", so callers can tell a
        // server error apart from other failures, which still give null.
        if (s == null && httpRequest.getResponseCode() == 500) {
            s = "500";
        }
        return s;
    }


}
