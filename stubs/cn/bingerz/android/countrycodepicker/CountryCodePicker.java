/*
 * Stand-in for the country-code picker library (not served): opens the country list for result
 * 604; the chosen CountryCode comes back under EXTRA_COUNTRY.
 */
package cn.bingerz.android.countrycodepicker;

import android.app.Activity;
import android.content.Intent;

public class CountryCodePicker {
    public static final String EXTRA_COUNTRY = "country_code";
    public static final int REQUEST_CODE = 604;

    public void launch(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CountryPickerActivity.class), REQUEST_CODE);
    }
}
