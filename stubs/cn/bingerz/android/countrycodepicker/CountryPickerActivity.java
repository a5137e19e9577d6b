/*
 * Stand-in for the country-code picker library's screen (not served): every region that
 * libphonenumber knows, by name with its calling code; a tap returns it to the caller.
 */
package cn.bingerz.android.countrycodepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class CountryPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<CountryCode> countries = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            countries.add(new CountryCode(region, util.getCountryCodeForRegion(region)));
        }
        countries.sort((a, b) -> a.toString().compareTo(b.toString()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(CountryCodePicker.EXTRA_COUNTRY, countries.get(position)));
            finish();
        });
        setContentView(list);
    }
}
