/*
 * Pulls server state into local stores and pushes local changes back, driven by integer task ids
 * carried in intents. startSync queues one intent per task, and onHandleIntent handles them one at
 * a time on the service's worker thread, sending each id to a private method. Most of those
 * methods only start an RxJava request on the io scheduler and return, so replies arrive later and
 * in no fixed order. The reply handlers write to the SettingsDao, UserManager, LocatorDao,
 * SafeRegionDao and DeviceStore singletons. The device catalogue path also stores a catalogue
 * version through LocatorCleaner, then starts firmware downloads for tags whose firmware is older
 * than the catalogue's.
 */
package com.zenranor.blehunter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zenranor.blehunter.util.LocatorCleaner;
import com.zenranor.blehunter.util.StorageUtil;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.dfu.FirmwareDownloadTask;
import com.zenranor.blehunter.entity.FirmwareInfo;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.db.entity.Nut;
import app.shared.core.model.DeviceInfo;
import com.zenranor.blehunter.entity.SafeRegion;
import com.zenranor.blehunter.entity.SilenceTime;
import com.zenranor.blehunter.entity.User;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.provider.SafeRegionDao;
import com.zenranor.blehunter.provider.SettingsDao;
import app.shared.core.store.DeviceStore;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.ModifyUserRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import f.j.a.GuideParser;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * As an IntentService it queues intents and runs onHandleIntent for each on one background thread,
 * stopping itself once the queue is empty. Rx requests started by a handler keep running on their
 * own threads after that.
 */
public class DataSyncIntentService extends IntentService {

    /**
     * The string names the worker thread that IntentService creates.
     */
    public DataSyncIntentService() {
        super("DataSyncIntentService");
    }

    /**
     * Brings the server's state into the local store, at the app's start and after login: the
     * device catalogue, the tags' pending changes, then the tags, the user, locators and safe
     * regions.
     */
    public static void startSync(Context context) {
        // The order only fixes when each task starts. The service handles the intents in this
        // order, but the later tasks only fire asynchronous requests, so their replies can land in
        // any order. Ids 3 and 259 are never sent from here.
        for (int task : new int[]{257, 1, 2, 4, 17, 258}) {
            context.startService(new Intent(context, DataSyncIntentService.class).putExtra("task_id", task));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent throws on the worker thread instead of being ignored.
        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        // A missing extra reads as 0, which matches no case and ends in the warning under default.
        int taskId = intent.getIntExtra("task_id", 0);
        Timber.d("handle task id:" + taskId);

        switch (taskId) {
            // The bundled list is loaded only when TrackerDao reports no trackers yet; the server
            // fetch runs in every case.
            case 257:
                // load local device list
                if (!DeviceStore.getInstance().hasTrackers()) {
                    // This runs synchronously before fetchDevices. On a first run, fetchDevices
                    // therefore sends the lastVersion just saved from the bundled file.
                    loadLocalDeviceList();
                }
                // sync device list from server
                fetchDevices();
                break;

            // This id is accepted but does nothing, which keeps it out of the default warning.
            case 259:
                // nothing to do for this task
                break;

            case 1:
                uploadPendingNuts();
                break;

            // Pushes the local user to the server; startSync does not queue this id.
            case 3:
                syncUserInfo();
                break;

            case 4:
                fetchUser();
                break;

            case 2:
                syncNuts();
                break;

            case 17:
                syncLocators();
                break;

            case 258:
                syncSafeRegions();
                break;

            default:
                Timber.w("Task id is unknown.");
                break;
        }
    }

    private void uploadPendingNuts() {
        // Every nut SettingsDao returns here is pushed, and a null or empty list does nothing.
        // Each pushNut starts its own request, so the pushes for different nuts run at the same
        // time.
        List<Nut> nuts = SettingsDao.getInstance().getPendingNuts();
        if (nuts != null && nuts.size() > 0) {
            for (Nut nut : nuts) {
                pushNut(nut);
            }
        }
    }

    /**
     * Sends one nut's pending change according to its state field. State 1 uses a callback-style
     * delete. States 2 and 3 share one Rx chain that may add an image upload before the result
     * handler. Any other state sends nothing.
     */
    private void pushNut(Nut n) {
        Observable<String> apiRequest = null;
        // sync status: 1 = delete, 2 = update, 3 = bind
        switch (n.state) {
            case 1:
                ApiClient.nutService().deleteNut(ApiClient.params("tagId", n.tagId)).enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // The local row is dropped once the server confirms the delete.
                        SettingsDao.getInstance().remove(n.deviceId);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        // An error with code 304 also removes the local row. Any other failure
                        // leaves the row as it is.
                        if (error.errorCode == 304) {
                            SettingsDao.getInstance().remove(n.deviceId);
                        }
                    }

                });
                break;

            case 2:
                // Update and bind call the same endpoint and differ only in the two strings
                // passed. Both build the request body from the whole nut.
                apiRequest = ApiClient.nutService().bindNut("v3", "update", new UpdateNutRequestBody(n));
                break;

            case 3:
                apiRequest = ApiClient.nutService().bindNut("v2", "bind", new UpdateNutRequestBody(n));
                break;
        }
        // Reached for state 1, whose request is already enqueued, and for any state the switch
        // does not list.
        if (apiRequest == null) {
            return;
        }

        apiRequest.subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        // A failed reply passes through unchanged to handleResponse, which reports
                        // it.
                        if (ApiClient.isSuccess(response)) {
                            // save server saved data to local Nut, like name
                            JSONObject data = ApiClient.parseJson(response);
                            if (data != null) {
                                String nutData = data.optString("nut");
                                Nut serverNut = GuideParser.fromJson(nutData, Nut.class);
                                if (serverNut != null) {
                                    // The local row is found by the localId the server sends back,
                                    // and its name, uuid and tag id are copied into it.
                                    Nut localNut = SettingsDao.getInstance().findNut(serverNut.deviceId);
                                    // When no local row matches, the server values are dropped.
                                    // The upload decision below still uses n.
                                    if (localNut != null) {
                                        localNut.name = serverNut.name;
                                        localNut.uuid = serverNut.uuid;
                                        localNut.tagId = serverNut.tagId;
                                        SettingsDao.getInstance().update(localNut);
                                    }
                                }
                            }

                            if (n.needsImageUpload()) {
                                // need to upload image file
                                SettingsDao.getInstance().setSyncStatus(n.deviceId, 2);
                                File file = new File(n.picUrl);
                                // create RequestBody instance from file
                                RequestBody requestFile =
                                        RequestBody.create(MediaType.parse("multipart/form-data"), file);
                                // MultipartBody.Part is used to send also the actual file name
                                MultipartBody.Part body =
                                        MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                                // The upload is keyed by n.tagId, the value the nut held when
                                // pushNut was called. Its reply replaces the bind or update reply
                                // downstream.
                                return ApiClient.fileService().uploadFile(n.tagId, "ARTICLE_IMG", body);
                            }
                        }

                        // With no image to send, the bind or update reply itself reaches
                        // handleResponse.
                        return Observable.just(response);
                    }
                })
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        // Both branches of the flatMap emit strings, so this cast holds.
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String response) {
                        // The reply is the upload's reply when an upload ran, and the bind or
                        // update reply otherwise.
                        if (ApiClient.isSuccess(response)) {
                            // uploaded nut image file
                            if (n.needsImageUpload()) {
                                JSONObject data = ApiClient.parseJson(response);
                                if (data != null) {
                                    String downloadUrl = data.optString("downloadUrl");
                                    if (!TextUtils.isEmpty(downloadUrl)) {
                                        // Only a non-empty downloadUrl overwrites the stored image
                                        // path.
                                        SettingsDao.getInstance().setImagePath(n.deviceId, downloadUrl);
                                    }
                                }
                            }

                            // mark nut as synced
                            SettingsDao.getInstance().setSyncStatus(n.deviceId, 0);
                        } else {
                            ApiClient.parseApiError(response, true);
                        }
                    }
                });
    }

    /**
     * Merges the nuts from the server into the local database.
     */
    private void syncNuts() {
        // The reply holds two lists. Owned nuts are merged into local rows, and subscribed nuts
        // are saved as they arrive. There is no observeOn, so the handler runs on an io thread.
        ApiClient.nutService()
                .getNuts()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String response) {
                        if (ApiClient.isSuccess(response)) {
                            JSONObject data = ApiClient.parseJson(response);
                            if (data != null) {
                                String nutsOwn = data.optString("nutsOwn");
                                String nutsSub = data.optString("nutsSub");
                                List<Nut> onlineNutsOwn = LocatorParser.parseNuts(nutsOwn);
                                List<Nut> onlineNutsSub = LocatorParser.parseNuts(nutsSub);
                                SettingsDao settings = SettingsDao.getInstance();
                                // merge nutsOwn with local database
                                if (onlineNutsOwn != null && !onlineNutsOwn.isEmpty()) {
                                    // Owned nuts only update rows that already exist. If findNut
                                    // yields null, the first call on localNut throws inside the
                                    // try and that nut is skipped, so no new row is inserted here.
                                    for (Nut serverNut : onlineNutsOwn) {
                                        // merge nut from server with local, update local
                                        Nut localNut = settings.findNut(serverNut.deviceId);

                                        try {
                                            localNut.applySettings(serverNut);
                                            // After applySettings, updateTime keeps the larger of
                                            // the two values. For example, local 100 with server
                                            // 250 gives 250, and local 300 with server 250 keeps
                                            // 300.
                                            if (localNut.updateTime < serverNut.updateTime) {
                                                localNut.updateTime = serverNut.updateTime;
                                            }

                                            // apply the server name if local is empty
                                            if (TextUtils.isEmpty(localNut.name)) {
                                                // A name already set locally wins over the server's.
                                                localNut.name = serverNut.name;
                                            }

                                            // save changes to local database
                                            settings.update(localNut);
                                        } catch (Exception e) {
                                            // A failing nut is logged and skipped, and the rest of
                                            // the list is still merged.
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                }
                                // save nuts sub to local
                                if (onlineNutsSub != null && !onlineNutsSub.isEmpty()) {
                                    // Subscribed nuts skip the merge used above and are each saved
                                    // with the flag false.
                                    for (Nut nut : onlineNutsSub) {
                                        // update local database
                                        settings.saveNut(nut, false);
                                    }
                                }
                            }

                        } else {
                            ApiClient.parseApiError(response, true);
                        }
                    }
                });
    }

    /**
     * Does nothing when no user is stored.
     */
    private void syncUserInfo() {
        final User user = UserManager.getInstance().getUser();
        if (user == null) {
            return;
        }
        // push local user info to server, then upload a local avatar file
        ModifyUserRequestBody requestBody = ModifyUserRequestBody.createModifyUserRequestBody(user);
        ApiClient.userService()
                .modifyUser(requestBody)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        if (ApiClient.isSuccess(response)) {
                            // An avatarUrl that is empty, or that starts with "http", is not
                            // uploaded. Any other value is treated as a local file path and sent
                            // as multipart type AVATAR with a null tag id.
                            if (!TextUtils.isEmpty(user.avatarUrl) && !user.avatarUrl.startsWith("http")) {
                                // need to upload image file
                                File file = new File(user.avatarUrl);
                                // create RequestBody instance from file
                                RequestBody requestFile =
                                        RequestBody.create(MediaType.parse("multipart/form-data"), file);
                                // MultipartBody.Part is used to send also the actual file name
                                MultipartBody.Part body =
                                    MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                                return ApiClient.fileService().uploadFile(null, "AVATAR", body);
                            }
                        }

                        // If there is no upload, the modifyUser reply goes straight to
                        // handleResponse.
                        return Observable.just(response);
                    }
                })
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String response) {
                        if (ApiClient.isSuccess(response)) {
                            JSONObject data = ApiClient.parseJson(response);
                            if (data != null) {
                                String downloadUrl = data.optString("downloadUrl");
                                if (!TextUtils.isEmpty(downloadUrl)) {
                                    // The returned URL replaces the local path. A later run will
                                    // not upload that file again as long as the URL begins with
                                    // "http".
                                    user.avatarUrl = downloadUrl;
                                    UserManager.getInstance().saveUser(user);
                                }
                            }
                        } else {
                            ApiClient.parseApiError(response, true);
                        }
                    }
                });
    }

    /**
     * Replaces the stored user with the server's copy; nothing happens when no user is stored.
     */
    private void fetchUser() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            return;
        }

        // The access token is put into a Basic authorization header as it is, with no encoding
        // step here.
        String authorization = "Basic " + user.accessToken;
        ApiClient.accountService()
                .getUser(authorization)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String response) {
                        if (ApiClient.isSuccess(response)) {
                            JSONObject userData = ApiClient.parseJson(response);
                            if (userData != null) {
                                // This local user shadows the session user. The parsed server user
                                // replaces the stored one as a whole, with silence rebuilt from
                                // safeTime.
                                User user = GuideParser.fromJson(userData.optString("user"), User.class);
                                if (user != null) {
                                    user.silenceTime = GuideParser.fromJson(user.safeTime, SilenceTime.class);
                                    UserManager.getInstance().saveUser(user);
                                }
                            }
                        } else {
                            ApiClient.parseApiError(response, true);
                        }
                    }

                });
    }

    /**
     * Reconciles the local locator table with the server's list, keeping the locator whose uuid is
     * the signed-in user's.
     */
    private void syncLocators() {
        ApiClient.locatorService()
            .getLocators()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {
                    handleResponse((String) o);
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }

                public void handleResponse(String response) {
                    // The user is checked only when the reply arrives, so the request itself goes
                    // out even with no stored user.
                    User user = UserManager.getInstance().getUser();
                    if (user == null) {
                        return;
                    }

                    if (com.zenranor.blehunter.provider.LocatorDao.getInstance().hasLocators()) {
                        // create a locator base on myself information
                        Locator signInUser = new Locator().fromUser(user);
                        LocatorDao.getInstance().save(signInUser);
                    }

                    // merge locators
                    JSONObject data = ApiClient.parseJson(response);
                    if (data != null) {
                        String locators = data.optString("locators");
                        // An empty or missing locators field leaves the table untouched, with no
                        // deletions.
                        if (!TextUtils.isEmpty(locators)) {
                            ArrayList<Locator> onlineLocators = LocatorParser.parseLocators(locators);
                            if (onlineLocators != null) {
                                ArrayList<Locator> localLocators = LocatorDao.getInstance().getAll();
                                // removeAll keeps only the local locators that the server list
                                // lacks, matching by Locator.equals. For example, local A, B, C
                                // against server B, C, D leaves A.
                                localLocators.removeAll(onlineLocators);
                                for (Locator locator : localLocators) {
                                    // The user's own locator is kept even when the server omits
                                    // it.
                                    if (!locator.uuid.equals(user.uuid)) {
                                        // delete
                                        LocatorDao.getInstance().delete(locator.uuid);
                                    }
                                }
                                // The server locators are saved after the deletions, which in the
                                // example above is B, C and D.
                                LocatorDao.getInstance().saveLocators(onlineLocators);
                            }
                        }
                    }
                }
            });
    }

    /**
     * Reads the bundled deviceList.json asset. It has the same shape as the server's device reply:
     * lastVersion plus data.items.
     */
    private void loadLocalDeviceList() {
        BufferedReader reader = null;
        try {
            InputStream is = getAssets().open("deviceList.json");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line endings, so each line is joined back with a newline.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }

            // parse json data
            JSONObject sonObject = new JSONObject(sb.toString());
            // A missing lastVersion reads as 0 and is still saved. The version is stored before
            // the items are parsed, so a file whose items fail to parse still records it.
            int version = sonObject.optInt("lastVersion");
            Timber.d("insert local product, lastVersion=%d", version);
            LocatorCleaner.saveLastVersion(DataSyncIntentService.this, version);
            JSONObject data = sonObject.optJSONObject("data");
            if (data != null) {
                String remoteDevices = data.optString("items");
                if (!TextUtils.isEmpty(remoteDevices)) {
                    List<DeviceInfo> products = LocatorParser.parseProducts(remoteDevices);
                    // A null or empty product list leaves the store as it was.
                    if (products != null && products.size() > 0) {
                        // save to database
                        DeviceStore.getInstance().saveTrackers(products);
                    }
                }
            }
        } catch (JSONException e) {
            // Read and parse failures are only printed, and the version may already be stored by
            // then.
            ThrowableExtension.printStackTrace(e);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Closing the reader also closes the asset stream it wraps, and an error on close is
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Asks the server for the catalogue relative to the stored version, stores the reply, then
     * scans the nuts for firmware updates.
     */
    private void fetchDevices() {
        // The version is sent as a decimal string, so 12 is sent as "12".
        HashMap<String, String> params = ApiClient.params("lastVersion", "" + LocatorCleaner.getLastVersion(this));
        ApiClient.userService()
                .getDevices(params)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        // An unsuccessful reply skips both the catalogue save and the firmware
                        // scan.
                        if (!ApiClient.isSuccess(response)) {
                            return Observable.just(response);
                        }
                        JSONObject sonObject = ApiClient.parseJson(response);
                        if (sonObject != null) {
                            // The version is saved even when data is absent, so a reply holding
                            // only lastVersion still moves the stored version.
                            int version = sonObject.optInt("lastVersion");
                            LocatorCleaner.saveLastVersion(DataSyncIntentService.this, version);
                            // parse data
                            JSONObject data = sonObject.optJSONObject("data");
                            if (data != null) {
                                String remoteDevices = data.optString("items");
                                if (!TextUtils.isEmpty(remoteDevices)) {
                                    List<DeviceInfo> products = LocatorParser.parseProducts(remoteDevices);
                                    if (products != null && products.size() > 0) {
                                        // save to database
                                        DeviceStore.getInstance().saveTrackers(products);
                                    }
                                }
                            }
                        }

                        // The scan runs after the trackers are saved, so it compares against the
                        // new catalogue. It runs on the io thread inside this chain.
                        return checkFirmwareUpdates();
                    }
                })
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    // The chain's result is not used; all of its effects happen in the flatMap and
                    // the downloads.
                    public void handleResponse(String response) {

                    }
                });
    }

    /**
     * Wraps the firmware scan in an Observable so that it runs on the thread where the chain
     * subscribes to it. The emitter is never called, so the scan's only effects are the downloads
     * it starts.
     */
    private Observable<String> checkFirmwareUpdates() {
        return Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                // check all of users' nuts, and download update from nut latest version
                List<Nut> allMyNuts = SettingsDao.getInstance().getAllNuts();
                if (allMyNuts == null || allMyNuts.isEmpty()) {
                    return;
                }
                List<String> downloadedUrls = new ArrayList<String>();
                for (Nut nut : allMyNuts) {
                    if (!nut.hasFirmware()) {
                        continue;
                    }
                    // The catalogue entry is looked up by the nut's deviceName.
                    DeviceInfo tracker = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
                    if (tracker.firmware != null) {
                        int remoteVersion;
                        int localVersion;
                        // Both versions must parse as plain integers. A value such as "1.2"
                        // throws, is logged, and that nut is skipped.
                        try {
                            remoteVersion = Integer.parseInt(tracker.firmware.version);
                            localVersion = Integer.parseInt(nut.firmwareVersion);
                        } catch (NumberFormatException e) {
                            Timber.e(e, "format firmware version exception");
                            continue;
                        }
                        // Only a strictly newer catalogue version leads to a download. Remote 5
                        // over local 4 downloads, while remote 4 over local 4 does not.
                        if (remoteVersion <= localVersion) {
                            continue;
                        }

                        // Nuts of one product share a firmware URL, and this list makes each URL
                        // download once per scan. For example, three outdated nuts of one model
                        // give a single download.
                        if (!downloadedUrls.contains(tracker.firmware.url)) {
                            downloadedUrls.add(tracker.firmware.url);
                            downloadFirmware(tracker.productId, tracker.firmware);
                        }
                    }
                }
                downloadedUrls.clear();
            }
        });
    }

    /**
     * Records firmware for a product, downloading the file only when it is not already on disk.
     */
    private void downloadFirmware(int productType, final FirmwareInfo firmware) {
        // The file name is the URL's last path segment, so a URL ending in /fw/v5.bin gives the
        // firmware dir plus /v5.bin. Two URLs with the same last segment map to one file.
        final String localPath = StorageUtil.getFirmwareDir(this) + "/" + Uri.parse(firmware.url).getLastPathSegment();
        // check file exists
        if (new File(localPath).exists()) {
            firmware.localPath = localPath;
            DeviceStore.getInstance().saveFirmware(productType, firmware);
            return;
        }

        LocatorCleaner.setDownloading(this, true);
        // download firmware and save to database
        (new FirmwareDownloadTask() {
            @Override
            protected void onPostExecute(Object o) {
                // The task's result is taken as the path of the written file.
                handleResponse((String) o);
            }

            protected void handleResponse(String s) {
                super.onPostExecute(s);
                // The firmware is saved only if that path exists, so a failed download records
                // nothing.
                if (new File(s).exists()) {
                    firmware.localPath = s;
                    DeviceStore.getInstance().saveFirmware(productType, firmware);
                }
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmware.url, localPath);
    }

    /**
     * Replaces the whole safe-region table with the server's list.
     */
    private void syncSafeRegions() {
        ApiClient.locatorService()
                .getSafeRegions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((String) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Request errors are printed and leave the table unchanged.
                        ThrowableExtension.printStackTrace(e);
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(String response) {
                        ArrayList<SafeRegion> regions = new ArrayList<>();
                        // There is no isSuccess check here. A reply that does not parse as JSON
                        // leaves the table as it was.
                        JSONObject data = ApiClient.parseJson(response);
                        if (data != null) {
                            ArrayList<SafeRegion> remoteRegions = LocatorParser.parseSafeRegions(data.optString("data"));
                            if (remoteRegions != null && !remoteRegions.isEmpty()) {
                                regions.addAll(remoteRegions);
                            }

                            // Any reply that parses as JSON first empties the table and then
                            // refills it from the data field. An empty or unparsable list
                            // therefore leaves no regions stored.
                            SafeRegionDao.getInstance().deleteAll();
                            SafeRegionDao.getInstance().saveAll(regions);
                        }

                    }

                });
    }

}
