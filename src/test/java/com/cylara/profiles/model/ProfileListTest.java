/*
 * Parses an MSP list reply with ProfileList.parse and checks the identity alias and the first
 * entry's email. It also checks that MspEntry.getUrls keeps entry order, including the second
 * entry, which has no email or phone.
 */
package com.cylara.profiles.model;

import static org.junit.Assert.assertEquals;

import client.msp.api.model.MspEntry;

import org.junit.Test;

import java.util.Arrays;

public class ProfileListTest {

    @Test
    public void readsAliasAndEntriesOfTheMspListReply() {
        ProfileList list = ProfileList.parse("{\"identityAlias\":\"IA-1\",\"profiles\":["
                + "{\"id\":\"m1\",\"name\":\"One\",\"email\":\"a@x.example\",\"phone\":\"1\",\"url\":\"https://one.example\"},"
                + "{\"id\":\"m2\",\"name\":\"Two\",\"url\":\"https://two.example\"}]}");

        assertEquals("IA-1", list.getIdentityAlias());
        assertEquals("a@x.example", list.getProfiles().get(0).getEmail());
        assertEquals(Arrays.asList("https://one.example", "https://two.example"), MspEntry.getUrls(list.getProfiles()));
    }
}
