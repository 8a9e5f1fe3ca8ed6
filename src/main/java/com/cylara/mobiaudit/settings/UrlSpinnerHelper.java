/*
 * Sets up the profile URL input inside a given root view, which must contain the urlList spinner
 * and the profileURL field. When the repository reports a refresh is needed, the spinner lists the
 * known URLs after a localized placeholder and preselects the entry matching serverUrl. It then
 * copies whichever URL the user picks into the hidden text field. Otherwise the spinner is hidden,
 * and the field is disabled with a fixed address and recoloured together with its icon.
 */
package com.cylara.mobiaudit.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.model.UrlListRepository;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.ArrayList;

public class UrlSpinnerHelper
{

  private String localize(String key)
  {
    LocalizationManager lm = LocalizationManager.getInstance();
    return lm.lookup(key);
  }

  public void setupUrlSpinner(View rootView, final Fragment fragment, String serverUrl)
  {
    UrlListRepository urlListRepository = UrlListRepository.getInstance();
    Spinner urlSpinner = (Spinner) rootView.findViewById(R.id.urlList);
    final EditText profileUrl = (EditText) rootView.findViewById(R.id.profileURL);

    boolean refreshNeeded = urlListRepository.isRefreshNeeded();

    if (refreshNeeded)
    {
      urlSpinner.setVisibility(View.VISIBLE);
      profileUrl.setVisibility(View.GONE);

      // The repository's list is copied before the placeholder is inserted, so the repository's
      // own list is left unchanged.
      ArrayList<URLListItem> urlsWithDefault = new ArrayList<URLListItem>(urlListRepository.getUrls());

      // Add a default select value to the url list
      int defaultUrlPosition = 0;
      // The placeholder only gets a name here, so it has no URL of its own.
      URLListItem defaultItem = new URLListItem();
      defaultItem.setName(localize("R.string.label_select_url"));
      urlsWithDefault.add(defaultUrlPosition, defaultItem);

      ArrayAdapter<URLListItem> adapter = new ArrayAdapter<URLListItem>(fragment.getActivity(),
          R.layout.url_list_item, R.id.name2, urlsWithDefault)
      {
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
          // The open dropdown reuses the same row rendering as the closed spinner.
          return this.getView(position, convertView, parent);
        }

        // Reuses convertView when present and fills R.id.name from the item. super.getView then
        // also fills R.id.name2 with the item's toString, as ArrayAdapter does for the text view
        // id it was given.
        public View getView(int position, View convertView, ViewGroup parent)
        {
          View row = convertView;

          if (row == null)
          {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.url_list_item, parent, false);
          }

          URLListItem item = this.getItem(position);

          TextView name2 = (TextView) row.findViewById(R.id.name);
          name2.setText(item.getName());

          return super.getView(position, row, parent);
        }
      };
      urlSpinner.setAdapter(adapter);
      // select the one which is the same as serverUrl

      if (serverUrl != null)
      {
        // pos starts at the placeholder index 0, and the selection changes only on a match. For
        // the list [placeholder, A with url u1, B with url u2] and serverUrl u2, pos becomes 2;
        // for an unknown serverUrl the placeholder stays selected.
        int pos = defaultUrlPosition;
        for (int i = 0; i < urlsWithDefault.size(); i++)
        {
          URLListItem item = urlsWithDefault.get(i);

          // compare either the URL or the name
          if (item.getUrl() != null
              && (item.getUrl().equals(serverUrl) || item.getName().equals(serverUrl)))
          {
            pos = i;
            break;
          }
        }
        if (pos != defaultUrlPosition)
        {
          urlSpinner.setSelection(pos);
        }
      }
      urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
          URLListItem urlItem = (URLListItem) parent.getAdapter().getItem(position);
          // The field stays hidden in this mode and only carries the chosen URL.
          profileUrl.setText(urlItem.getUrl());
          parent.getAdapter().getCount();
          profileUrl.setVisibility(View.GONE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
          profileUrl.setText("");
        }
      });
    }
    else
    {
    	// Fixed-address mode: the field shows a constant address and cannot be edited.
    	urlSpinner.setVisibility(View.GONE);
    	profileUrl.setEnabled(false);
    	profileUrl.setText("https://audit-portal.example");
    	profileUrl.setTextColor(-5066062);
    	// The icon is looked up two levels above the text field, so the layout must nest the field
    	// at that depth beside profile_url_icon.
    	ViewGroup vg = (ViewGroup)profileUrl.getParent().getParent();
    	ImageView icon = (ImageView)vg.findViewById(R.id.profile_url_icon);
    	icon.setColorFilter(-5066062);
    	
    }
  }
}
