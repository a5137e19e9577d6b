/*
 * Lets the user add Wi-Fi network names to, or remove them from, one of the user's address lists
 * ("home", "company" or "other"), chosen by the "WIFIConf" intent extra. loadWifiList builds the
 * rows from the user's stored regions, the currently connected network and the device's configured
 * networks. The adapter draws each row with an icon chosen by getWifiState. A tap toggles the name
 * in the chosen list through addAddress or removeAddress, saves the user, and posts msgUpdate to
 * the handler, which refreshes the status text, rebuilds the rows and redraws them. The broadcast
 * receiver registered in onCreate triggers the same refresh on Wi-Fi state, network state and
 * scan-result broadcasts, and onDestroy unregisters it.
 */
package com.zenranor.blehunter.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;

import f.j.a.GuideParser;
import com.zenranor.blehunter.entity.SafeRegion;
import app.shared.core.account.UserManager;
import lib.core.app.manager.WifiHelper;
import lib.core.app.manager.WifiItem;
import app.tracker.core.util.FileUtils;
import app.shared.core.util.PermissionUtils;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class SelectWiFiActivity extends BaseActivity {
    public User user;
    /**
     * Address type this screen edits. isInAnyAddress leaves it out when checking the other lists.
     */
    public String wifiConf;
    public WifiHelper wifiHelper;
    public List<WifiConfiguration> configurations;
    /**
     * loadWifiList clears and refills this list in place rather than replacing it, and it is the
     * list handed to the adapter in onCreate.
     */
    public List<WifiItem> wifiItems;
    public ListView listView;
    public TextView statusText;
    public WifiListAdapter adapter;

    public final int msgUpdate = 1;

    /**
     * Row states returned by getWifiState. setIconForState turns each one into an icon.
     */
    public final int stateSelected = 11;
    public final int stateConnected = 12;
    public final int stateNone = 13;

    public boolean changed = false;  //set once the address lists have been edited

    /**
     * Must run after setContentView, because findViewById needs the inflated layout, and before
     * loadWifiList, which uses user, wifiHelper and wifiItems.
     */
    public final void init() {
        user = UserManager.getInstance().getUser();
        wifiHelper = new WifiHelper(this);
        wifiConf = getIntent().getStringExtra("WIFIConf");
        listView = (ListView) findViewById(R.id.listView);
        statusText = (TextView) findViewById(R.id.wifi_state_text);
        wifiItems = new ArrayList<>();
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgUpdate) {
                if (PermissionUtils.isWifiConnected(SelectWiFiActivity.this)) {
                    statusText.setText(R.string.wifi_state_wlan_connect);
                } else {
                    statusText.setText(R.string.wifi_state_wlan_disable);
                }

                // The rows are rebuilt before notifyDataSetChanged so the list draws the new rows.
                loadWifiList();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectwifi);
        setToolbarTitle(R.string.wifi_title);

        init();
        // The rows are filled before the adapter is created, so the first layout already shows
        // them.
        loadWifiList();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, filter);

        adapter = new WifiListAdapter(this, wifiItems);
        listView.setAdapter(adapter);

        setupListeners();
    }

    /**
     * Order of rows: the user's stored regions first, then the connected network, then each
     * configured network, with contains skipping repeats. For example, stored ["A"], connected
     * "B", configured "\"A\"" and "\"C\"" give rows A, B, C. Any exception is logged, and the list
     * keeps whatever rows were built before it.
     */
    public final void loadWifiList() {
        try {
            wifiItems.clear();
            List<String> ssids = user.getAllRegions();
            FileUtils.writeLog(this, "Wifi Scan Result:" + wifiHelper.getScanResult());
            FileUtils.writeLog(this, "Wifi Scan Size:" + (wifiHelper.getScanResultList() == null ? -1 : wifiHelper.getScanResultList().size()));
            String currentSSID = wifiHelper.getConnectedSsid();
            // Every double quote is removed so the name matches the unquoted names kept in the
            // region lists.
            currentSSID = currentSSID.replace("\"", "");
            FileUtils.writeLog(this, "Wifi Connect SSID:" + currentSSID);
            // The connected name is added only when connection info exists and the name is not
            // already listed.
            if (wifiHelper.getConnectionInfo() != null && !ssids.contains(currentSSID)) {
                ssids.add(currentSSID);
            }
            configurations = wifiHelper.getConfiguredNetworks();

            FileUtils.writeLog(this, "Wifi Conf Size:" + (configurations == null ? -1 : configurations.size()));

            //SSID start with character " and end with " ,so we should cut them off
            if (null != configurations) {
                for (int i = 0; i < configurations.size(); i++) {
                    WifiConfiguration conf = configurations.get(i);
                    // Empty names are skipped because trimQuotes needs at least two characters.
                    if (TextUtils.isEmpty(conf.SSID)) {
                        continue;
                    }
                    String tempSSID = trimQuotes(conf.SSID);
                    if (!ssids.contains(tempSSID)) {
                        ssids.add(tempSSID);
                    }
                }
            }

            for (String address : ssids) {
                WifiItem wifiItem = new WifiItem(address, isWifiSaved(address));
                wifiItems.add(wifiItem);
            }
        } catch (Exception e) {
            Timber.e(e, "initWIFIList Exception");
        }
    }

    /**
     * Drops the first and last character without checking what they are, so "\"Cafe\"" becomes
     * "Cafe". Names shorter than two characters throw StringIndexOutOfBoundsException.
     */
    public final String trimQuotes(String name) {
        return name.substring(1, name.length() - 1);
    }

    /**
     * True only when the user exists and ssid equals one of the names returned by getAllRegions. A
     * null or empty result gives false.
     */
    public boolean isWifiSaved(String ssid) {
        if (null == user) {
            return false;
        }

        List<String> ssids = user.getAllRegions();
        if (null == ssids || ssids.isEmpty()) {
            return false;
        }

        for (String address : ssids) {
            if (address.equals(ssid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the rows, then posts msgUpdate. The handler rebuilds them again and also refreshes
     * the status text and the view.
     */
    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadWifiList();

            Message msg = Message.obtain();
            msg.what = msgUpdate;
            handler.sendMessage(msg);
        }
    };


    /**
     * Checks every address type except wifiConf. With wifiConf "home" only "company" and "other"
     * are checked. If wifiConf matches none of the three, remove changes nothing and all three are
     * checked.
     */
    public final boolean isInAnyAddress(String id) {
        ArrayList<String> addressTypes = new ArrayList<>();
        addressTypes.add("home");
        addressTypes.add("company");
        addressTypes.add("other");

        addressTypes.remove(wifiConf);
        for (String type : addressTypes) {
            if (isInAddressList(type, id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A name not found by isWifiSaved is stateNone. Otherwise, membership in any other type's list
     * wins as stateConnected, then membership in the wifiConf list gives stateSelected. For
     * example, with wifiConf "home", a name in both "home" and "company" is stateConnected, and a
     * name only in "home" is stateSelected.
     */
    public int getWifiState(String id) {
        boolean isInWifi = isWifiSaved(id);

        if (!isInWifi) {
            return stateNone;
        }

        if (isInAddressList(wifiConf, id)) {
            if (isInAnyAddress(id)) {
                return stateConnected;
            }

            return stateSelected;
        }

        if (isInAnyAddress(id)) {
            return stateConnected;
        }

        return stateNone;
    }

    /**
     * False for a missing user, an empty type or id, or a null list from getRegions.
     */
    public boolean isInAddressList(String type, String id) {
        if (null == user) {
            return false;
        }

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            return false;
        }

        ArrayList<String> list = user.getRegions(type);
        if (null != list && list.contains(id)) {
            return true;
        }

        return false;
    }

    /**
     * Keeps a row's views so recycled rows skip findViewById.
     */
    public static final class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
    }


    public class WifiListAdapter extends lib.core.app.widget.adapter.BaseListAdapter<WifiItem, ListView> {
        public WifiListAdapter(Context context, List<WifiItem> items) {
            super(context, items);
        }

        /**
         * getWifiState returns only the three handled values, so every row gets one of the three
         * icons.
         */
        public final void setIconForState(String ssid, ViewHolder holder) {
            int state = getWifiState(ssid);
            switch (state) {
                case stateNone:
                    holder.iconView.setBackgroundResource(R.drawable.icon_defredlight);
                    break;
                case stateConnected:
                    holder.iconView.setBackgroundResource(R.drawable.icon_connected);
                    break;
                case stateSelected:
                    holder.iconView.setBackgroundResource(R.drawable.icon_selected);
                    break;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view to reuse. Otherwise the
            // holder stored in the view's tag is used.
            if (null == convertView) {
                convertView = View.inflate(context, R.layout.item_selectwifi, null);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.wifi_name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.wifi_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The state is worked out again on each bind, so icons follow the user's latest list
            // edits.
            String ssid = list.get(position).getSsid();
            holder.nameView.setText(ssid);
            setIconForState(ssid, holder);
            return convertView;
        }
    }

    public final void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WifiItem item = wifiItems.get(position);

                String ssid = item.getSsid();

                // Names already in another type's list do nothing when tapped.
                if (stateConnected == getWifiState(ssid)) {
                    return;
                }

                // The item's selected flag decides whether the tap adds or removes. The rebuild
                // posted below then replaces the items with fresh WifiItem objects.
                if (!item.isSelected()) {
                    item.setSelected(true);
                    addAddress(wifiConf, item.getSsid());
                    changed = true;
                } else {
                    item.setSelected(false);
                    removeAddress(wifiConf, item.getSsid());
                    changed = true;
                }

                // addAddress and removeAddress only change the in-memory user, so this save is
                // what stores the edit before listeners are told and the rows are rebuilt.
                UserManager.getInstance().saveUser(user);
                onUserUpdated();

                Message msg = Message.obtain();
                msg.what = msgUpdate;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Returns false for a missing user, an empty argument or a null SafeRegion. A missing list is
     * created before the append, and the address is added without checking for an existing entry.
     * An unrecognised type leaves the lists unchanged but still rewrites the JSON and returns
     * true.
     */
    public boolean addAddress(String addressType, String address) { //add a wifi range
        if (null == user) {
            return false;
        }

        if (TextUtils.isEmpty(addressType) || TextUtils.isEmpty(address)) {
            return false;
        }

        SafeRegion config = user.getSafeRegion();
        if (null == config) {
            return false;
        }

        if (addressType.equals("home")) {
            if (null == config.homeList) {
                config.homeList = new ArrayList<>();
            }

            config.homeList.add(address);
        } else if (addressType.equals("company")) {
            if (null == config.companyList) {
                config.companyList = new ArrayList<>();
            }

            config.companyList.add(address);
        } else if (addressType.equals("other")) {
            if (null == config.otherList) {
                config.otherList = new ArrayList<>();
            }

            config.otherList.add(address);
        }

        // The whole SafeRegion is turned into JSON with Gson and stored back on the user.
        user.setSafeRegionAndroid(GuideParser.getGson().toJson(config));
        return true;
    }

    /**
     * Has the same guards and return values as addAddress. remove takes out only the first
     * matching entry, and the lists are not created here.
     */
    public boolean removeAddress(String addressType, String address) {
        if (null == user) {
            return false;
        }

        if (TextUtils.isEmpty(addressType) || TextUtils.isEmpty(address)) {
            return false;
        }

        SafeRegion config = user.getSafeRegion();
        if (null == config) {
            return false;
        }

        if (addressType.equals("home")) {
            if (config.homeList.contains(address)) {
                config.homeList.remove(address);
            }

        } else if (addressType.equals("company")) {
            if (config.companyList.contains(address)) {
                config.companyList.remove(address);
            }
        } else if (addressType.equals("other")) {
            if (config.otherList.contains(address)) {
                config.otherList.remove(address);
            }
        }

        user.setSafeRegionAndroid(GuideParser.getGson().toJson(config));
        return true;
    }

    @Override
    public void onDestroy() {
        // Any exception from unregisterReceiver, such as the receiver not being registered, is
        // swallowed. The finally block still calls super.onDestroy.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {

        } finally {
            super.onDestroy();
        }
    }
}
