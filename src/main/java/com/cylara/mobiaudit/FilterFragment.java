/*
 * Builds a checklist of the distinct cities, locations and survey names found across all surveys.
 * They are grouped into three sections in that order, and each section is sorted by its displayed
 * text. An item starts checked when its value is in the model's saved filter map under the section
 * key, and tapping an item flips its flag and restyles its row. The flat items list and the
 * sections list, with each section's start offset, are shared by the click handler, the anonymous
 * section adapter and the save paths. Selections go back to the model on Apply and on pause, while
 * Clear empties the filters instead.
 */
package com.cylara.mobiaudit;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.SectionAdapter;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FilterFragment extends ListFragment implements ErrorCoded,
		Labeled {

	/**
	 * Shared model that supplies the surveys and saved filters and receives the selections.
	 */
	SurveyManager dataModel = SurveyManager.getInstance();
	/**
	 * Kept from onCreateView so the adapter can inflate rows later.
	 */
	LayoutInflater inflater;
	/**
	 * All filter rows in display order (cities, then locations, then survey names); list positions
	 * index it directly.
	 */
	ArrayList<FilterItem> items;
	/**
	 * One entry per section, each holding the offset of its first row in items.
	 */
	ArrayList<FilterSection> sections;

	/**
	 * Set by the Clear action so the next onPause skips writing stale selections back; onPause
	 * resets it.
	 */
	private boolean clearRequested;
	
	/**
	 * Menu titles come from the localization lookup rather than from the menu resource.
	 */
	private void setMenuTitles(Menu menu) {
		menu.findItem(R.id.menu_clear)
				.setTitle(getMyString("R.string.button_clear"));
		menu.findItem(R.id.menu_apply).setTitle(
				getMyString("R.string.button_apply_filter"));
	}

	/**
	 * Checked style is the pressed background plus a visible, ticked box.
	 */
	private void checkItem(ViewGroup bg) {
		Drawable background = getResources()
				.getDrawable(R.drawable.item_pressed);
		bg.setBackgroundDrawable(background);
		CheckBox cb = (CheckBox) bg.findViewById(R.id.checkbox);
		cb.setChecked(true);
		cb.setVisibility(View.VISIBLE);
	}

	/**
	 * Unchecked style is the plain list background, with the box removed from layout by GONE.
	 */
	private void uncheckItem(ViewGroup bg) {
		bg.setBackgroundColor(getResources().getColor(R.color.listbg));
		CheckBox cb = (CheckBox) bg.findViewById(R.id.checkbox);
		cb.setChecked(false);
		cb.setVisibility(View.GONE);
	}

	private String getMyString(String str) {
		return LocalizationManager.getInstance().lookup(str);
	}

	/**
	 * Flips the model flag of the item at this position first, then restyles the tapped row to
	 * match, so the row and items stay in step without rebuilding the adapter.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FilterItem item = items.get(position);
		item.checked = !item.checked;
		ViewGroup bg = (ViewGroup) v.findViewById(R.id.background);

		if (item.checked)
			checkItem(bg);
		else
			uncheckItem(bg);
	}

	@Override
	public String getLabel() {
		return getMyString("R.string.title_inbox_filter");
	}

	@Override
	public int getCode() {
		return 50;
	}

	/**
	 * Hands every item, checked or not, to the model, then asks the host activity, which must be
	 * MobiAudit, to refresh the inbox.
	 */
	void applyFilters() {
		dataModel.applyFilterSelections(items);
		((MobiAudit) getActivity()).refreshInbox(true);
	}
	
	/**
	 * Inflates the clear and apply actions; this is reached because onCreateView calls
	 * setHasOptionsMenu(true).
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.filters_fragment, menu);
		setMenuTitles(menu);
	}

	/**
	 * One selectable value: the decoded HTML text shown, the raw value matched against the filter
	 * map and stored in it, and its owning section.
	 */
	public class FilterItem {
		public Spanned text;
		public String value;
		public boolean checked = false;
		public FilterSection section;
	}

	/**
	 * Orders items by their rendered text, so sorting follows what the user sees rather than the
	 * raw value.
	 */
	public class TitleComparator implements Comparator<FilterItem> {
		public int compare(FilterItem arg0, FilterItem arg1) {
			return arg0.text.toString().compareTo(arg1.text.toString());
		}
	}

	/**
	 * key names the filter map entry, and startPosition is the index in items of the section's
	 * first row.
	 */
	public class FilterSection {
		public String title;
		public String key;
		public int startPosition;
	}

	/**
	 * Rebuilds items and sections from the current surveys each time the view is created, so the
	 * list reflects the latest data and saved filters.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The locale is applied before inflating so layout strings use the chosen language.
		BaseApplication.getInstance().applyLocaleSetting();
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.filters_layout, container, false);
		this.inflater = inflater;

		items = new ArrayList<FilterItem>();
		ArrayList<FilterItem> citiesBuffer = new ArrayList<FilterItem>();
		ArrayList<FilterItem> localesBuffer = new ArrayList<FilterItem>();
		ArrayList<FilterItem> namesBuffer = new ArrayList<FilterItem>();
		sections = new ArrayList<FilterSection>();

		ArrayList<Survey> all_surveys = dataModel.getAllSurveys();
		// HashSets collapse repeated values, so each city, location or name appears once however
		// many surveys share it.
		HashSet<String> cities = new HashSet<String>();
		HashSet<String> locations = new HashSet<String>();
		HashSet<String> names = new HashSet<String>();

		for (Survey s : all_surveys) {
			cities.add(s.getCity());
			locations.add(s.getLocation());
			names.add(s.getName());
		}

		Comparator<FilterItem> titleComparator = new TitleComparator();
		int section = 0;
		// A missing entry for a key becomes an empty set, which leaves every item in that section
		// unchecked.
		HashMap<String, HashSet<String>> filterMap = dataModel.getFilterMap();
		HashSet<String> filterSet = filterMap.get("CITY");
		if (filterSet == null)
			filterSet = new HashSet<String>();
		HashSet<String> filterLocations = filterMap.get("LOCATION ");
		if (filterLocations == null)
			filterLocations = new HashSet<String>();
		HashSet<String> filterNames = filterMap.get("SURVEY");
		if (filterNames == null)
			filterNames = new HashSet<String>();

		FilterSection sect = new FilterSection();
		sect.title = getMyString("R.string.title_filter_city");
		sect.key = "CITY";
		for (String name : cities.toArray(new String[0])) {
			FilterItem item = new FilterItem();

			// The stored value is decoded and rendered as HTML for display, while the raw value is
			// kept for matching.
			item.text = Html.fromHtml(com.cylara.mobiaudit.files.StringUtils.decodePayload(name));
			item.value = name;
			item.section = sect;
			item.checked = filterSet.contains(name);
			citiesBuffer.add(item);
		}
		Collections.sort(citiesBuffer, titleComparator);
		items.addAll(citiesBuffer);
		// The running offset gives each section its start; with 3 cities and 2 locations, cities
		// start at 0, locations at 3 and survey names at 5.
		sect.startPosition = section;
		section += cities.size();
		sections.add(sect);

		sect = new FilterSection();
		sect.title = getMyString("R.string.title_filter_location");
		sect.key = "LOCATION ";
		for (String name : locations.toArray(new String[0])) {
			FilterItem item = new FilterItem();

			item.text = Html.fromHtml(com.cylara.mobiaudit.files.StringUtils.decodePayload(name));
			item.value = name;
			item.section = sect;
			item.checked = filterLocations.contains(name);
			localesBuffer.add(item);
		}
		Collections.sort(localesBuffer, titleComparator);
		items.addAll(localesBuffer);
		sect.startPosition = section;
		section += locations.size();
		sections.add(sect);

		sect = new FilterSection();
		sect.title = getMyString("R.string.title_filter_name");
		sect.key = "SURVEY";
		for (String name : names.toArray(new String[0])) {
			FilterItem item = new FilterItem();

			item.text = Html.fromHtml(com.cylara.mobiaudit.files.StringUtils.decodePayload(name));
			item.value = name;
			item.section = sect;
			item.checked = filterNames.contains(name);
			namesBuffer.add(item);
		}
		Collections.sort(namesBuffer, titleComparator);
		items.addAll(namesBuffer);
		sect.startPosition = section;
		section += names.size();
		sections.add(sect);

		AmazingListView najs = (AmazingListView) v
				.findViewById(android.R.id.list);

		View headerView = inflater.inflate(R.layout.filter_list_header, najs,
				false);

		// The header view is handed to the list so it can pin it at the top while scrolling.
		najs.setPinnedHeaderView(headerView);

		setListAdapter(new SectionAdapter() {

			@Override
			public View createItemView(int position, View convertView,
					ViewGroup parent) {

				FilterItem item = items.get(position);
				// A new row is inflated on each call and styled from item.checked.
				ViewGroup view = (ViewGroup) FilterFragment.this.inflater.inflate(
						R.layout.filter_list_item, null);
				TextView text = (TextView) view
						.findViewById(R.id.filterItemText);
				ViewGroup bg = (ViewGroup) view.findViewById(R.id.background);
				text.setText(item.text);
				if (item.checked)
					checkItem(bg);
				else
					uncheckItem(bg);

				return view;
			}

			@Override
			public void bindItemView(View v, int position, int alpha) {

				TextView header = (TextView) v.findViewById(R.id.header);

				// Pinned header fades with the given alpha
				header.setText(sections.get(getSectionForPosition(position)).title);
				// The alpha goes in the top byte over white, so alpha 128 gives 0x80FFFFFF; below,
				// & binds tighter than |, so the accent's RGB is kept and its alpha byte replaced.
				header.setTextColor(0x00FFFFFF | (alpha << 24));
				v.setBackgroundColor(0x00FFFFFF
						& getResources().getColor(R.color.color_accent)
						| (alpha << 24));
			}

			@Override
			protected void bindHeaderView(View v, int position,
					boolean alwayVisible) {

				// When the header must show, the section title is drawn at full opacity; otherwise
				// the whole container is removed.
				if (alwayVisible) {
					v.findViewById(R.id.header_container).setVisibility(
							View.VISIBLE);
					TextView header = (TextView) v.findViewById(R.id.header);
					header.setVisibility(View.VISIBLE);
					FilterSection sect = sections
							.get(getSectionForPosition(position));
					header.setTextColor(0xFFFFFFFF);
					header.setText(sect.title);
				} else {
					v.findViewById(R.id.header_container).setVisibility(
							View.GONE);
				}
			}

			@Override
			protected void loadNextPage(int page) {
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getPositionForSection(int section) {
				// Section indices past the three built return -1.
				if (sections.size() <= section)
					return -1;
				return sections.get(section).startPosition;
			}

			@Override
			public int getSectionForPosition(int position) {
				// indexOf matches the item's own section object, giving 0, 1 or 2.
				return sections.indexOf(items.get(position).section);
			}

			@Override
			public Object[] getSections() {
				return sections.toArray();
			}

		});
		return v;
	}

	/**
	 * Clear sets the flag before clearing so the pause that follows does not re-save old
	 * selections; both actions refresh the inbox through the host.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_clear) {
			clearRequested = true;
			dataModel.clearFilters();
			((MobiAudit) getActivity()).refreshInbox(true);
		} else if (item.getItemId() == R.id.menu_apply) {
			applyFilters();
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// Keep the current selections unless the filters were just cleared
		if (!clearRequested) {
			dataModel.applyFilterSelections(items);
		} else
			clearRequested = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		((MobiAudit) getActivity()).activeFragment = this;
		super.onResume();
	}
}
