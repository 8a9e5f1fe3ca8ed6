/*
 * Cookie store that overrides four BasicCookieStore operations, each calling the parent first and
 * then log with the operation's name. log has an empty body, so results and stored cookies are
 * exactly those of the parent.
 */
package com.cylara.mobiaudit.dao;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

class MyBasicCookieStore extends BasicCookieStore {

	public MyBasicCookieStore(){
		log("MyBasicCookieStore const");
	}

	private void log(String info) {
	}
	
	@Override
	public void addCookie(Cookie cookie) {
		super.addCookie(cookie);
		log("addCookie");
	}

	@Override
	public void clear() {
		super.clear();
		log("clear");
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean output;
		output = super.clearExpired(date);
		log("clearExpired");
		return output;
	}

	@Override
	public List<Cookie> getCookies() {
		List<Cookie> output;
		output = super.getCookies();
		log("getCookies");
		return output;
	}

}
