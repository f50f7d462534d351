/*
 * A list screen for picking a country. It builds one row for each country code whose show flag is
 * 1, with the name, a "+prefix" and a flag image. Tapping a row stores that country's name and
 * prefix in DB under "SelCountry" and "SelPrefix", which CheapCallsActivity.updateCountry reads,
 * and then closes the screen.
 */
package com.GG.CheapCalls.Activities;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.CountryCode;
import com.GG.IntCalls.Utils.DB;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountriesActivity extends ListActivity {

    /**
     * Backs the adapter row by row, so a list position is also an index into this list; the click
     * handler relies on this.
     */
    private List<HashMap<String , String>> _countriesList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countries);

        displayList();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    protected void displayList()
    {
        _countriesList = new ArrayList<HashMap<String , String>>();

        SipClientApplication app = (SipClientApplication) this.getApplication();

        for (int ix = 0; ix < app._phoneUtil.getCountryCodes().size(); ix++)
        {
            CountryCode cc = app._phoneUtil.getCountryCodes().get(ix);

            // Only countries with show equal to 1 are listed, so no other country can be picked
            // here.
            if (cc.getShow() == 1)
            {
                HashMap<String, String> map = new HashMap<String,String>();

                map.put("country", cc.getCountryName());
                map.put("prefix", "+" + cc.getPrefix());
                map.put("iso", cc.getIso());

                _countriesList.add(map);
            }
        }

        // Binds only the flag ImageView, loading the PNG named by the row's ISO code. Returning
        // false for the text views lets SimpleAdapter set their text itself.
        SimpleAdapter.ViewBinder vbinder = new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view.getId() == R.id.imgCountry) {
                    String iso = (String) data;

                    String fname = String.format("Flags/%s.png", iso.toLowerCase());
                    InputStream istr = null;
                    try {
                        istr = getResources().getAssets().open(fname);
                    } catch (IOException e) {
                    }

                    Bitmap bitmap = BitmapFactory.decodeStream(istr);
                    try {
                        if (istr != null) istr.close();
                    } catch (IOException e) {
                    }

                    ImageView im = (ImageView) view;

                    im.setImageBitmap(bitmap);

                    return true;
                }

                return false;
            }
        } ;

        SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(), _countriesList,

                R.layout.countries_item,

                new String[] {"country","prefix", "iso"}, new int[] {R.id.txtCountry,R.id.txtPrefix, R.id.imgCountry});

        adapter.setViewBinder(vbinder);

        ListView listView = getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                SipClientApplication app = (SipClientApplication) CountriesActivity.this.getApplication();

                // The country is looked up again by name, so the stored prefix is the
                // CountryCode's own prefix, without the "+" added for display.
                String sname = _countriesList.get(position).get("country");

                CountryCode cc = app._phoneUtil.getCountryByName(sname);

                DB db = new DB(getApplicationContext());

                // These keys are what updateCountry reads when the calling screen refreshes.
                db.putString("SelCountry", cc.getCountryName());
                db.putString("SelPrefix", cc.getPrefix());

                // Closes the list and returns to the screen that opened it.
                CountriesActivity.this.finish();
            }
        });

        listView.setAdapter(adapter);
    }
}
