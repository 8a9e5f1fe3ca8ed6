/*
 * Empty interface with no members, so implementing it adds no behavior.
 */
package com.cylara.maj.view.profile;

public interface ProfileMarker {

}
