/*
 * Shows where a tracker's SOS came from. The tracker's last location becomes a single marker; its
 * address is reverse-geocoded into a text view, and its time is formatted beside it. A map
 * fragment from MapFragmentFactory is added to the page when one is available, with gestures
 * turned off. Once the map reports it has loaded, the marker is placed and the map is fitted to
 * it. Tapping the map switch opens MapPage at the marker's coordinates.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import app.tracker.core.location.geocode.Geocoder;
import app.tracker.core.location.geocode.OnGeocodeListener;
import app.tracker.core.location.geocode.GeocodeResult;
import app.shared.core.util.StringUtils;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.db.entity.LocationRecord;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.Position;
import com.zenranor.blehunter.entity.CustomMarker;
import com.zenranor.blehunter.entity.Tracker;
import shared.core.app.ui.map.MapLoadedListener;
import com.zenranor.blehunter.ui.fragment.MapFragment;
import com.zenranor.blehunter.ui.fragment.MapFragmentFactory;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.fragment.dialog.MapPage;

import java.util.ArrayList;

public class SOSLocationActivity extends BaseActivity implements View.OnClickListener, MapLoadedListener {
    // 地址显示
    private TextView addressText;
    // 定位时间显示
    private TextView locationTimeText;
    // 地图视图
    private MapFragment mapFragment;

    // 数据
    private Tracker tracker;

    // 地图Marker
    private CustomMarker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sos_location);
        setToolbarTitle(R.string.sos_location_title);

        Locator locator = this.getIntent().getParcelableExtra("locator");
        if (locator == null || locator.device == null) {
            finish();
            return;
        }

        // Kept in a field because initViews, onMapLoaded and the marker helpers all read it.
        tracker = locator.device;

        initViews();
        // Hidden in onMapLoaded once the map is ready; not shown when there is no map.
        if (mapFragment != null) {
            LoadingDialog.show(this);
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // 创建marker
        createMarker(tracker);

        // 设备名字
        TextView nameText = (TextView) this.findViewById(R.id.tv_name);
        nameText.setText(tracker.name);

        // 地址
        addressText = (TextView) this.findViewById(R.id.tv_address);

        locationTimeText = (TextView) this.findViewById(R.id.tv_location_time);

        // 开始地址查询功能
        if (tracker.location != null) {
            // 定位文字显示
            lookupAddress(tracker.location);

            // 定位时间转换
            String locationTimeStr = StringUtils.formatTime(tracker.location.createTime);
            locationTimeText.setText(locationTimeStr);
        }

        // 点击地图浏览
        findViewById(R.id.iv_map_switch).setOnClickListener(this);

        // 创建地图
        mapFragment = MapFragmentFactory.create(this);
        // The factory can return null; then no map is added, no loading dialog is shown and the
        // marker is never placed.
        if (mapFragment != null) {
            // 地图事件
            mapFragment.setMapLoadedListener(this);

            // The embedded map stays still; the map switch opens a separate page for browsing.
            mapFragment.setGesturesEnabled(false);

            // 将地图加载到页面中
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content,
                            mapFragment,
                            mapFragment.getTag())
                    .commit();
        }
    }

    /**
     * OnClick事件处理
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_map_switch) {
            // marker is null when the tracker had no location, and openMapPage then does nothing.
            openMapPage(marker);
        }
    }

    /**
     * 地图加载回调
     */
    @Override
    public void onMapLoaded() {
        // The dialog is dismissed first so that it also closes when the checks below return early.
        LoadingDialog.dismiss(this);

        if (mapFragment == null || tracker == null) {
            return;
        }

        updateMapMarkers(true);
    }

    /**
     * 更新地图显示的标记点
     *
     * @param update 更新显示
     */
    private void updateMapMarkers(boolean update) {
        // No marker exists when the tracker had no location, so there is nothing to show.
        if (marker == null) {
            return;
        }

        // 更新所有标点
        ArrayList<CustomLatLng> locations = new ArrayList<>();
        // A single-point list, so showLocations centres on that one location.
        locations.add(marker.getLatLng());

        // 更新地址信息
        marker.label = resolveAddress(marker, tracker);

        // onMapLoaded always passes true; false would place the marker without moving the camera.
        if (mapFragment != null && update) {
            mapFragment.showLocations(locations, true);
        }
    }

    /**
     * 解析地图标签内容
     *
     * @param marker 标记点
     * @param friend 追踪器
     */
    private String resolveAddress(CustomMarker marker, Tracker friend) {
        if (mapFragment == null || marker == null || friend == null) {
            return "";
        }

        // Places the marker with the tracker's avatar and the default drawable; the value returned
        // here becomes marker.label, and an empty string is used when there is no map.
        return mapFragment.addMarker(null,
                marker.getLatLng(),
                marker.index,
                friend.avatar,
                R.drawable.img_default_nut_gps);
    }

    /**
     * 创建地图Marker
     *
     * @param tracker 追踪器
     */
    private void createMarker(Tracker tracker) {
        if (tracker == null || tracker.location == null) {
            return;
        }

        String title = getString(R.string.sos_location_title);
        // The Position is built from the location's createTime, latitude and longitude.
        marker = new CustomMarker(13, title, new Position(tracker.location.createTime, tracker.location.latitude, tracker.location.longitude));
    }

    /**
     * 打开地图页面
     *
     * @param markers 标记点
     */
    private void openMapPage(CustomMarker markers) {
        if (markers != null) {
            Bundle args = new Bundle();
            // MapPage reads the "title", "latitude" and "longitude" keys.
            args.putString("title", markers.address);
            args.putDouble("latitude", markers.latitude);
            args.putDouble("longitude", markers.longitude);

            MapPage.newInstance(args).showIn(getSupportFragmentManager());
        }
    }

    /**
     * 根据经纬度在反查地址
     *
     * @param record 定位记录
     */
    private void lookupAddress(LocationRecord record) {
        if (record == null) {
            return;
        }

        new Geocoder(this).geocode(record.latitude, record.longitude, new OnGeocodeListener() {
            @Override
            public void onGeocode(GeocodeResult address, int code) {
                // The result can arrive after the user has left the screen, and it is ignored
                // then.
                if (isFinishing()) {
                    return;
                }

                // 地址文字显示
                if (code == 0 && addressText != null) {
                    // Only code 0 fills in the address; any other code leaves the text view as it
                    // was.
                    addressText.setText(address.getAddress());
                }
            }
        });
    }
}
