/*
 * This activity lets the user finish pairing a found tracker by choosing a category, an optional
 * photo and a name, and then asks the service for a bind that may take up to 30 seconds. onCreate
 * creates or restores the Nut, reads the device id and product id from the intent, fills the
 * category list, starts location updates and observes the already bound nuts. Save checks the
 * name, sends a bind command and starts the timeout timer. handleMessage reacts to service
 * messages for this device; on success, markBound stamps the Nut with the last location fix and
 * alert settings, saves it and opens the main screen. Analytics events record each outcome and the
 * time it took since save.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.Position;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.MainActivity;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.ui.widget.ShadowCircleImageView;

import lib.location.client.api.LocationCallback2;
import lib.location.client.api.LocationClient;

import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.ImageLoader;
import app.shared.core.PageTracker;
import lib.app.core.ble.CommandBuilder;
import app.shared.core.model.DeviceInfo;
import app.shared.core.model.ProductCategory;
import app.shared.core.store.DeviceStore;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import lib.common.app.ui.dialog.progress.DialogHelper;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.AppUtils;
import app.shared.core.util.ImagePicker;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.util.ViewUtils;
import app.shared.core.viewmodel.NutViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.shared.core.util.StringUtils;

/**
 * 保存Nut默认信息
 */
public class PairFindActivity extends BaseActivity implements View.OnClickListener, LocationCallback2, DialogHelper.OnDialogInputListener {

    /**
     * Product id from the "productId" extra, 0 if absent; it is also stored in nut.deviceName and
     * shown in error toasts and analytics.
     */
    public int productId;
    /**
     * Service messages whose "device_id" differs from this value are ignored, and so are all
     * messages when it is empty.
     */
    public String deviceId;
    /**
     * Path of the cropped photo, kept in instance state so it can be copied back into nut.picUrl
     * after recreation.
     */
    public String picUrl;
    public Nut nut;
    /**
     * Last location fix, null until onLocationChanged runs; markBound turns it into the bind
     * position record.
     */
    public Position position;

    public List<ProductCategory> categories = new ArrayList<>();
    public TextView idView;
    public SimpleRecyclerAdapter<ProductCategory> adapter;
    public LocationClient locationClient;

    /**
     * Set when save sends the bind command; it is the start of the measured bind duration.
     */
    public long startTime;
    public PageTracker pageTracker;

    /**
     * Copy of the view model's nut list, replaced on each change; used for name uniqueness and to
     * decide whether the main screen opens the new nut's detail.
     */
    public List<Nut> boundNuts = new ArrayList<>();

    /**
     * The two error flags decide the flag passed to cancelBind on back press: true only when both
     * are false.
     */
    public boolean authFailed = false;
    public boolean serviceError = false;

    /**
     * The one-second ticks do nothing; only the 30-second finish matters, which drops the loading
     * dialog and shows the bind failure text unless a result message cancelled it first.
     */
    public CountDownTimer timeoutTimer = new CountDownTimer(30000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            LoadingDialog.dismiss(PairFindActivity.this);
            ToastUtils.show(PairFindActivity.this, getString(2131820717));
        }
    };

    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped when the activity is finishing, carry no bundle, or name another
        // device.
        if (isFinishing()) {
            return;
        }
        Bundle data = msg.getData();
        if (data == null) {
            return;
        }

        String msgDeviceId = data.getString("device_id", null);
        // isEmpty is checked first, so equals is never called on a null deviceId.
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(msgDeviceId)) {
            return;
        }

        switch (msg.what) {
            // connection lost
            case 26:
                cancelTimeout();
                LoadingDialog.dismiss(this);
                showError(msg.what);

                // When nut is null, the category is null, and trackBindEvent records it as "Null".
                String category = nut != null ? nut.category : null;
                trackBindEvent("value_disconnect", productId, category, startTime);
                break;
            // binding finished
            case 42:
                cancelTimeout();
                LoadingDialog.dismiss(this);
                // A missing result extra reads as false, so it counts as a failed bind.
                if (data.getBoolean("bluetooth_service_extra_result", false)) {
                    markBound();
                    openMainActivity();
                    category = nut != null ? nut.category : null;
                    trackBindEvent("value_yes", productId, category, startTime);
                } else {
                    showError(msg.what);
                    category = nut != null ? nut.category : null;
                    trackBindEvent("value_no", productId, category, startTime);
                }
                break;
            // authorization step
            case 25:
                // Only a failed authorization is handled here; on success the timer keeps running
                // while the code waits for the bind result message.
                if (!data.getBoolean("bluetooth_service_extra_result", false)) {
                    cancelTimeout();
                    LoadingDialog.dismiss(this);
                    authFailed = true;
                    showHintOnce(1);
                    trackPairEvent("value_oauth_error", productId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The null check matters because onDestroy sets the timer to null, and a message can still
     * arrive after that.
     */
    public final void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Without a position that has a location, the record keeps its defaults, and articleStatus is
     * left unset.
     */
    public final PositionRecord toPositionRecord(Position position) {
        PositionRecord record = new PositionRecord();

        if (position != null && position.hasLocation()) {
            record.articleStatus = "BINDING";
            record.createTime = position.createTime;
            record.latitude = position.latitude;
            record.longitude = position.longitude;
        }
        return record;
    }

    /**
     * Maps each listed category to its drawable; OTHERS and any category not listed use the
     * default icon.
     */
    public final int getIconRes(ProductCategory category) {
        int res;
        switch (category) {
            case KEY:
                res = 2131231333;
                break;
            case LAPTOP:
                res = 2131231332;
                break;
            case PET:
                res = 2131231335;
                break;
            case PASSPORT:
                res = 2131231334;
                break;
            case SATCHEL:
                res = 2131231337;
                break;
            case SUITCASE:
                res = 2131231338;
                break;
            case TOY:
                res = 2131231339;
                break;
            case REMOTE:
                res = 2131231336;
                break;
            case UMBRELLA:
                res = 2131231340;
                break;
            case WALLET:
                res = 2131231341;
                break;
            case CAMERA:
                res = 2131231331;
                break;
            default:
                res = 2131231330;
                break;
        }
        return res;
    }

    /**
     * 显示用途文字
     */
    public final int getLabelRes(ProductCategory category) {
        // Same case layout as getIconRes, returning a string resource; OTHERS falls to the default
        // label.
        int resId;
        switch (category) {
            case KEY:
                resId = 2131820700;
                break;
            case LAPTOP:
                resId = 2131820701;
                break;
            case PET:
                resId = 2131820703;
                break;
            case PASSPORT:
                resId = 2131820702;
                break;
            case SATCHEL:
                resId = 2131820705;
                break;
            case SUITCASE:
                resId = 2131820706;
                break;
            case TOY:
                resId = 2131820707;
                break;
            case REMOTE:
                resId = 2131820704;
                break;
            case UMBRELLA:
                resId = 2131820708;
                break;
            case WALLET:
                resId = 2131820709;
                break;
            case CAMERA:
                resId = 2131820699;
                break;
            default:
                resId = 2131820952;
                break;
        }
        return resId;
    }

    /**
     * The suffix goes on the base model name and is not stacked: if "Tag" and "Tag1" are taken,
     * the loop tries "Tag", then "Tag1", then returns "Tag2".
     */
    public final String uniqueNickname(DeviceInfo info) {
        String name = info.model.name;
        int index = 1;
        while (isNameTaken(name)) {
            name = info.model.name + index;
            index++;
        }
        return name;
    }

    /**
     * The order added here is the display order of the list. It runs once from onCreate, and the
     * list is never cleared, so calling it again would add every entry a second time.
     */
    public final void initCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.add(ProductCategory.KEY);
        categories.add(ProductCategory.WALLET);
        categories.add(ProductCategory.LAPTOP);
        categories.add(ProductCategory.SUITCASE);
        categories.add(ProductCategory.SATCHEL);
        categories.add(ProductCategory.PET);
        categories.add(ProductCategory.UMBRELLA);
        categories.add(ProductCategory.CAMERA);
        categories.add(ProductCategory.REMOTE);
        categories.add(ProductCategory.TOY);
        categories.add(ProductCategory.PASSPORT);
        categories.add(ProductCategory.OTHERS);
    }

    /**
     * Runs on each change of the observed nut list, so the name field is rewritten each time with
     * either a unique model nickname (nameMode 1) or the category code.
     */
    public final void fillDefaultName() {
        if (nut == null) {
            return;
        }
        EditText nameText = findViewById(R.id.name_text);
        if (nameText != null) {
            // Looked up by nut.deviceName, which holds the product id set in onCreate.
            DeviceInfo info = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
            if (info != null && info.nameMode == 1) {
                nameText.setText(uniqueNickname(info));
            } else {
                nameText.setText(nut.category);
            }
        }
    }

    public final void setupCategoryList() {
        ShadowCircleImageView iconView = findViewById(R.id.category_icon);
        iconView.setOnClickListener(this);
        ImageLoader.load(iconView, nut);

        idView = findViewById(R.id.id_text);
        updateIdLabel(nut);

        RecyclerView list = findViewById(R.id.category_list);
        // Each row shows the category's icon and label and is checked only when its code equals
        // nut.category, so only the current choice is ticked.
        adapter = new SimpleRecyclerAdapter<ProductCategory>(this, 2131493050, categories) {
            @Override
            public void convert(RecyclerViewHolder holder, ProductCategory category, int position) {
                CircleImageView imageView = (CircleImageView) holder.getView(R.id.category_icon);
                imageView.setImageResource(getIconRes(category));

                CheckedTextView labelText = (CheckedTextView) holder.getView(R.id.category_label);
                labelText.setText(getLabelRes(category));
                labelText.setChecked(category.getCode().equals(nut.category));
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Bounds and null checks keep a stale click position from indexing past the list.
                if (categories != null && position >= 0 && position < categories.size()) {
                    ProductCategory category = categories.get(position);
                    if (nut != null && category != null) {
                        // Choosing a category replaces the name field with the category code, and
                        // notifyDataSetChanged moves the tick to the new row.
                        nut.category = category.getCode();

                        // 更新图标和选中标识
                        CircleImageView imageView = findViewById(R.id.category_icon);
                        ImageLoader.load(imageView, nut);

                        EditText nameText = findViewById(R.id.name_text);
                        nameText.setText(nut.category);

                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
                return false;
            }
        });

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public int getNavigationIcon() {
        return 2131231199;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start builds an empty Nut. On recreation the parcelled Nut is restored, and the
        // saved photo path is applied again if one exists.
        if (savedInstanceState == null) {
            nut = new Nut();
        } else {
            nut = savedInstanceState.getParcelable("nut");
            picUrl = savedInstanceState.getString("pic_url");
            if (!TextUtils.isEmpty(picUrl)) {
                nut.picUrl = picUrl;
            }
        }
        setupWindow();

        pageTracker = new PageTracker(this, PairFindActivity.class.getSimpleName());
        setContentView(2131492910);
        setToolbarTitle(2131821365);

        // Device id and product id are read from the intent on every creation, so they override
        // whatever the restored Nut held.
        deviceId = getIntent().getStringExtra("deviceId");
        nut.deviceId = deviceId;

        productId = getIntent().getIntExtra("productId", 0);
        nut.deviceName = productId;
        // Defaults are applied only on a fresh start, so a category chosen before recreation is
        // kept.
        if (savedInstanceState == null) {
            nut.category = ProductCategory.KEY.getCode();
            nut.resetDefaults();
        }

        serviceError = getIntent().getBooleanExtra("serviceError", false);
        // When the intent reports a service error, the hint snackbar is posted one second later
        // instead of during creation.
        if (serviceError) {
            // 延迟显示
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHintOnce(2);
                }
            }, 1000L);
        }

        // The list must be filled before setupCategoryList, because the adapter is built over this
        // same list instance.
        initCategories();
        setupCategoryList();

        startLocation();

        // Observing the bound nuts fills boundNuts and then the default name once the data
        // arrives.
        NutViewModel viewModel = getNutViewModel();
        observeNuts(viewModel);
    }

    /**
     * True only for product ids 6, 8 and 50; it controls whether the service-error hint text is
     * shown.
     */
    public final boolean isSpecialProduct() {
        return nut != null && (nut.deviceName == 6 ||
                nut.deviceName == 8 ||
                nut.deviceName == 50);
    }

    /**
     * 判断名字冲突
     */
    public final boolean isNameTaken(String name) {
        // The match is exact and case-sensitive; bound nuts with a null name never conflict.
        if (boundNuts != null && !boundNuts.isEmpty()) {
            for (Nut child : boundNuts) {
                String childName = child.name;
                if (childName != null && childName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Position toPosition(Location location) {
        if (location == null) {
            return null;
        }
        // Coordinates pass through CustomLatLng before being stored in the Position.
        CustomLatLng latLng = new CustomLatLng(location.getLatitude(), location.getLongitude());
        // Each fix is stamped with the time it is handled (AppUtils.nowSeconds).
        return new Position(AppUtils.nowSeconds(), latLng.getLatitude(), latLng.getLongitude());
    }

    public final void startLocation() {
        if (locationClient == null) {
            locationClient = new LocationClient(this);
        }
        // A request that throws one of these exceptions is only logged; position then stays null,
        // and markBound still saves an empty bind record.
        try {
            locationClient.requestLocationUpdates(this);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public final void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");
        // The new nut's detail is passed to the main screen only when no other nut was bound
        // before this one.
        if (boundNuts != null && boundNuts.isEmpty()) {
            intent.putExtra("show_nut_detail", nut);
        }
        openActivity(intent);
    }

    public final void markBound() {
        if (nut == null) {
            return;
        }
        // Times are epoch seconds, and updateTime matches bindTime; status, mode and owner mark
        // the nut as bound to this user.
        nut.bindPosition = toPositionRecord(position);
        nut.bindTime = System.currentTimeMillis() / 1000L;
        nut.updateTime = nut.bindTime;
        nut.status = 1;
        nut.mode = 3;
        nut.isOwner = true;
        // seconds of the day: 07:00 and 22:00
        nut.deviceAlertPeriodStart = 25200;
        nut.deviceAlertPeriodEnd = 79200;
        nut.save();

        // After the local save, the device's alert switch is turned off, and the nut is then
        // handed to saveNut.
        sendCommand(CommandBuilder.setAlertSwitch(nut.deviceId, false));

        saveNut(nut);
    }

    public final void showError(int msg) {
        // The toast reads the generic failure text followed by the message code and product id,
        // for example a failed result 42 on product 6 gives "...<42, 6>".
        StringBuilder builder = new StringBuilder();
        builder.append(getString(2131820717)).append("<").append(msg);
        if (nut != null) {
            builder.append(", ").append(nut.deviceName);
            logErrorCode(msg, nut.deviceName);
        }
        builder.append(">");
        ToastUtils.show(this, builder.toString());
    }

    public final void pickPhoto() {
        // Storage permission is checked before camera permission. Each grant comes back through
        // onRequestPermissionsResult, which calls pickPhoto again, so the two are asked for one
        // after the other.
        if (PermissionUtils.hasStoragePermission(this)) {
            if (PermissionUtils.hasCameraPermission(this)) {
                PickPhotoBLDialog.newInstance().setResultListener(this).show(getSupportFragmentManager());
            } else {
                PermissionUtils.requestCameraPermission(this, 101);
            }
        } else {
            PermissionUtils.requestStoragePermission(this, 102);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.category_icon) {
            pickPhoto();
        }
    }

    public final void showHintOnce(final int type) {
        // The hint view appears only when the snackbar action is tapped: type 1 shows the
        // authorization hint, and type 2 shows the service-error hint, but only for special
        // products.
        ViewUtils.showSnackbar(findViewById(R.id.base_container), 2131821258, 2131821257, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    TextView hintView = findViewById(R.id.important_hint);
                    hintView.setText(2131821270);
                    hintView.setVisibility(View.VISIBLE);
                } else if (type == 2) {
                    if (isSpecialProduct()) {
                        TextView hintView = findViewById(R.id.important_hint);
                        hintView.setText(2131821269);
                        hintView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public final void logErrorCode(int msg, int productId) {
        Map<String, String> values = new HashMap<>();
        values.put("error_code", String.valueOf(msg));
        values.put("error_pid", String.valueOf(productId));
    }

    public final void trackBindEvent(String result, int productId, String category, long startTime) {
        // The duration covers the time from startTime, set on save, to this event, and it is
        // reported with the same result, product id and category values.
        long now = AppUtils.currentTimeMillis();
        Map<String, String> values = new HashMap<>();
        values.put("key_result", result);
        values.put("key_device_id", "" + productId);
        values.put("key_device_type", TextUtils.isEmpty(category) ? "Null" : category);
        Analytics.onEvent(this, "event_device_bind", values);
        Analytics.onEventDuration(this, "event_device_bind_duration", values, startTime, now);
    }

    public final void trackPairEvent(String result, int productId) {
        Map<String, String> values = new HashMap<>();
        values.put("key_result", result);
        values.put("key_device_id", "" + productId);
        Analytics.onEvent(this, "event_device_pair", values);
    }

    public final void observeNuts(NutViewModel viewModel) {
        if (viewModel != null) {
            // The observer is tied to this activity's lifecycle, so updates stop when it is
            // destroyed.
            viewModel.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(List<Nut> nuts) {
                    boundNuts.clear();
                    if (nuts != null) {
                        boundNuts.addAll(nuts);
                    }
                    fillDefaultName();
                }
            });
        }
    }

    public final void updateIdLabel(Nut nut) {
        // The label is built from parts: device id "A1", product 6 and no tag give "ID:A1-6", and
        // a tag "T" gives "ID:A1-6-T".
        if (idView == null || nut == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("ID:");
        if (!TextUtils.isEmpty(nut.deviceId)) {
            builder.append(nut.deviceId).append("-");
        }
        builder.append(nut.deviceName);
        if (!TextUtils.isEmpty(nut.tagId)) {
            builder.append("-").append(nut.tagId);
        }
        idView.setText(builder.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the last valid position stays.
        if (location != null) {
            position = toPosition(location);
        }
    }

    @Override
    public void onDialogInput(String key, Bundle params) {
        switch (key) {
            // Camera and gallery picks are both sent to the same crop step with the path from the
            // dialog.
            case "pick_photo_camera":
            case "pick_photo_gallery":
                String photoUri = params.getString("pick_photo_path");
                ImagePicker.startCrop(this, photoUri);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, such as a cancelled crop, change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // cropped photo
            case 6709:
                // The cropped path is kept in picUrl as well as in the Nut, so it survives
                // instance-state saving.
                picUrl = ImagePicker.getCropPath(data);
                if (nut != null) {
                    nut.picUrl = picUrl;
                }
                CircleImageView iconView = findViewById(R.id.category_icon);
                ImageLoader.load(iconView, nut);
                break;
            // picked category
            case 103:
                // A category returned from another screen updates the icon, the name field and the
                // category label, but only while the activity is not finishing.
                if (data != null && !isFinishing()) {
                    String category = data.getStringExtra("selected_category");

                    if (nut != null && !TextUtils.isEmpty(category)) {
                        nut.category = category;

                        // 更新图标和选中标识
                        CircleImageView imageView = findViewById(R.id.category_icon);
                        ImageLoader.load(imageView, nut);

                        EditText nameText = findViewById(R.id.name_text);
                        nameText.setText(nut.category);

                        TextView categoryText = findViewById(R.id.label_category);
                        categoryText.setText(nut.category);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel command carries an empty id, and its flag is true only when neither a service
        // error nor an authorization failure occurred.
        sendCommand(CommandBuilder.cancelBind("", !(serviceError || authFailed)));
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558403, menu);
        return true;
    }

    @Override
    public void onStop() {
        // The service is connected in onStart and disconnected here, so service messages reach
        // handleMessage only while the activity is started.
        disconnectService();
        pageTracker.stop();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Checks run in order: empty name, more than 20 bytes as counted by StringUtils, then a
        // duplicate of a bound nut's name. Each failure shows a toast and stops before any command
        // is sent.
        if (menuItem.getItemId() == R.id.action_save) {
            final EditText editText = findViewById(R.id.name_text);
            String name = editText.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(this, 2131820718);
                return true;
            }

            hideKeyboard();

            if (StringUtils.getByteLength(name) > 20) {
                ToastUtils.showLong(this, getString(2131820719, 20));
                return true;
            }

            if (isNameTaken(name)) {
                ToastUtils.show(this, 2131820716);
                return true;
            }

            LoadingDialog.show(this);

            if (nut != null) {
                nut.name = name;
            }

            // The bind result comes back as message 42 in handleMessage. The timer and start time
            // are set right after the command is sent.
            sendCommand(CommandBuilder.bind(deviceId));

            timeoutTimer.start();
            startTime = AppUtils.currentTimeMillis();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
            case 102:
                // Both request codes retry pickPhoto, but only when every requested permission was
                // granted.
                if (PermissionUtils.isAllGranted(grantResults)) {
                    pickPhoto();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Location updates are released, and the timer is cancelled and cleared so that no late
        // onFinish can touch the destroyed activity.
        if (locationClient != null) {
            locationClient.release();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        connectService();
        pageTracker.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the Nut and the photo path are saved; the other fields are rebuilt from the intent,
        // location updates and observers.
        outState.putParcelable("nut", nut);
        outState.putString("pic_url", picUrl);
        super.onSaveInstanceState(outState);
    }

}
