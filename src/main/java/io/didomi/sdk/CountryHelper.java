/*
 * Works out the user's two-letter country code and whether it is in the configured GDPR list. The
 * constructor tries the device's last known network location first. Only if that gives nothing and
 * the device is online does it ask a location API over HTTP. The reply sets countryCode later
 * through the listener, so getCode and isGDPRCountry can see null until then, and keep seeing it
 * if the call fails.
 */
package io.didomi.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.remote.ConnectivityHelper;
import io.didomi.sdk.remote.HttpRequestHelper;
import io.didomi.sdk.remote.HttpResponseJSONListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryHelper {
    private String countryCode;
    private ConfigurationRepository configurationRepository;

    public CountryHelper(final ConfigurationRepository configurationRepository, final Context context, final ConnectivityHelper connectivityHelper, final HttpRequestHelper httpRequestHelper) {
        this.configurationRepository = configurationRepository;
        // get the country code from the location
        this.countryCode = getCountryCodeFromLocation(context);
        // The API is skipped when the device location already gave a code or when there is no
        // connection.
        if (this.countryCode == null && connectivityHelper.isConnected()) {
            // if it fails, get the country code from the API
            httpRequestHelper.doGetCall("https://api.consent-platform.example/locations/current", new HttpResponseJSONListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject.has("country_code") && !jsonObject.isNull("country_code")) {
                        try {
                            String countryCode = jsonObject.getString("country_code");
                            // Only accept two-letter country codes
                            if (countryCode.length() == 2) {
                                CountryHelper.this.countryCode = countryCode;
                            }
                        } catch (JSONException exception) {
                            Log.e("Unable to get the country code from API response", exception);
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) {

                }
            });
        }
    }

    private String getCountryCodeFromLocation(Context context) {
        try {
            // check first for the permission
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            // then check for the location service
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Uses only the network provider's cached fix, so no new location request is made;
            // with no cached fix the method returns null.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                Geocoder geocoder = new Geocoder(context);
                // Asks the Geocoder for at most one address at the fix's coordinates; an empty
                // list or an address without a country code falls through to null.
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addressList.size() > 0) {
                    String countryCode = addressList.get(0).getCountryCode();
                    if (countryCode != null) {
                        return countryCode;
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure here, such as the geocoder throwing, is logged and turned into null, so
            // the constructor can fall back to the API.
            Log.i("Unable to get the user country code from the device", exception);
        }

        return null;
    }

    @Nullable
    public String getCode() {
        return countryCode;
    }

    public boolean isGDPRCountry() {
        // Tests whether the current code is in the SDK configuration's GDPR country list; the
        // answer follows whatever countryCode holds at call time.
        return configurationRepository.getSdkConfiguration().getGdprCountryCodes().contains(countryCode);
    }
}
