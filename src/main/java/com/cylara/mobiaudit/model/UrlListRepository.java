/*
 * Loads a list of URL items from the bundled urls.json asset with Gson and keeps it in one shared
 * instance. getUrls parses the asset on first access, and reload reads it again. When reading
 * fails, the error is printed and the earlier list, or null, stays.
 */
package com.cylara.mobiaudit.model;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.URLListItem;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class UrlListRepository  {

	private  ArrayList<URLListItem> urls;

	public static UrlListRepository getInstance() {
		if (UrlListRepository.instance == null) {
			UrlListRepository.instance = new UrlListRepository();
		}
		return UrlListRepository.instance;
	}

	private static UrlListRepository instance;


	private void loadUrls()  {
		InputStream is;
		try {
			AssetManager am = BaseApplication.getAppContext().getAssets();
			is = am.open("urls.json");
			String s = org.apache.commons.io.IOUtils.toString(is);
			org.apache.commons.io.IOUtils.closeQuietly(is);
		    Gson gson = new Gson();
		    Type listType = new TypeToken<ArrayList<URLListItem>>(){}.getType();
		    urls = gson.fromJson(s, listType);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public  ArrayList<URLListItem> getUrls() {
		// Null means the list was never loaded or the load failed, so every such call tries to
		// read the asset again.
		if(urls == null) {
			reload();
		}
		return urls;
	}


	public void reload() {
		loadUrls();
	}


	public boolean isRefreshNeeded()  {
		return false;
	}

}
