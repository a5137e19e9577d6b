/*
 * Turns SilentScene rows from the DAO into SilentModeItems for the screens, and writes items back
 * as SilentScene rows. getModes maps the DAO's LiveData, recording each row's id by uuid as the
 * rows pass through. save and delete build a SilentScene from an item through toScene, which looks
 * that id up so that the write names the row the item came from. save also records the id that
 * insert returns, so a later save of a new item reaches the row it made.
 */
package app.blehunter.core.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.SilentScene;

import app.blehunter.core.data.model.SilentModeItem;
import app.tracker.data.db.dao.SilentSceneDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The silent modes from the database's SilentScenes table, as the screens show and edit them.
 */
public class SilentModeViewModel extends AndroidViewModel {

    private final SilentSceneDao dao;
    /** Row id of each mode read, by uuid, so that a save or delete reaches the same row. */
    private final Map<String, Integer> rowIds = new HashMap<>();
    private LiveData<List<SilentModeItem>> modes;

    public SilentModeViewModel(Application application, SilentSceneDao dao) {
        super(application);
        this.dao = dao;
    }

    /** Every mode, oldest first; follows changes to the table. */
    public LiveData<List<SilentModeItem>> getModes() {
        // Built once and then reused, so every caller observes the same mapped LiveData and the
        // mapping runs once per emission rather than once per observer.
        if (modes == null) {
            modes = Transformations.map(dao.loadSilentScenes(), scenes -> {
                List<SilentModeItem> items = new ArrayList<>();
                for (SilentScene scene : scenes) {
                    // Entries are added or overwritten on each emission but never dropped here;
                    // only delete removes one.
                    rowIds.put(scene.uuid, scene.id);
                    SilentModeItem item = new SilentModeItem();
                    item.id = scene.uuid;
                    item.enabled = scene.silentOpen;
                    item.gpsRegion = scene.gpsRegion;
                    item.wifiRegions = scene.wifiRegions;
                    item.periods = scene.periods;
                    items.add(item);
                }
                return items;
            });
        }
        return modes;
    }

    /** Adds the mode, or replaces the one with its id. */
    public void save(SilentModeItem item) {
        SilentScene scene = toScene(item);
        scene.silentOpen = item.enabled;
        scene.gpsRegion = item.gpsRegion;
        scene.wifiRegions = item.wifiRegions;
        scene.periods = item.periods;
        // insert returns the row id as a long, which is narrowed to int to match the map.
        rowIds.put(item.id, (int) dao.insert(scene));
    }

    public void delete(SilentModeItem item) {
        dao.delete(toScene(item));
        rowIds.remove(item.id);
    }

    private SilentScene toScene(SilentModeItem item) {
        SilentScene scene = new SilentScene();
        scene.uuid = item.id;
        Integer rowId = rowIds.get(item.id);
        // 0 for an item whose uuid this view model has not seen, such as one built for a new mode
        // before its first save.
        scene.id = rowId == null ? 0 : rowId;
        return scene;
    }

    /** Creates the view model over the application's database. */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;

        public Factory(Application application) {
            this.application = application;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(Class<T> modelClass) {
            SilentSceneDao dao = ((NutTrackerApplication) application).getAppDatabase().getSilentSceneDao();
            return (T) new SilentModeViewModel(application, dao);
        }
    }
}
