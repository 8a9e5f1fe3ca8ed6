package client.msp.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One MSP (survey provider) the logged-in job-board account works for: its id, name, contact
 * details and the server URL a profile is made for.
 */
public class MspEntry {

    private String id;
    private String name;
    private String email;
    private String phone;
    private String url;

    /**
     * The server URLs of the entries, in their order.
     */
    public static List<String> getUrls(List<MspEntry> entries) {
        List<String> urls = new ArrayList<String>();
        for (MspEntry entry : entries) {
            urls.add(entry.getUrl());
        }
        return urls;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }
}
