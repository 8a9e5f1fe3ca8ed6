/*
 * Lists the offices held by ShopperSettings. Tapping one stores it as the current office, starts
 * the main activity class named in AppSettings, and finishes this screen. Each row shows the
 * office name and a flag drawable found by name at runtime.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.ShopperSettings;

import java.util.ArrayList;

public class OfficeChooser extends BaseActivity {

    private ListView listView;

    // ******************************************************************
    // Overrides
    // ******************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offices_layout);
        getToolbar().setTitle(getString(R.string.app_name));
        getToolbar().setSubtitle(translate("R.string.title_office_chooser"));

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter is built directly on the offices list, so the item at the tapped
                // position is the chosen Office.
                Office office = (Office) listView.getAdapter().getItem(position);
                ShopperSettings.getInstance().setOffice(office);
                Intent mainActivityIntent = new Intent(OfficeChooser.this,
                        AppSettings.mainActivityClass);
                startActivityForResult(mainActivityIntent,
                        8668);

                // finish activity
                finish();
            }

        });

        listView.setDividerHeight(0);

        ArrayList<Office> offices = ShopperSettings.getInstance().getOffices();
        ArrayAdapter adapter = new ArrayAdapter<Office>(this,
                R.layout.office_list_item, R.id.name2, offices) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; a new row is inflated only when none is
                // supplied.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.office_list_item, parent, false);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                Office office = getItem(position);
                name.setText(office.getName());
                // Builds the drawable name from the office image, so image "de" looks up flag_de.
                // getIdentifier returns 0 when no drawable has that name.
                image.setImageResource(getContext().getResources().getIdentifier(
                        "flag_" + office.getImage(), "drawable", getPackageName()));
                // The filled row is passed to ArrayAdapter, which reuses it and also sets the
                // R.id.name2 text to the item's toString(), since name2 is the field id given to
                // the constructor.
                return super.getView(position, convertView, parent);
            }

        };
        listView.setAdapter(adapter);
    }

}
