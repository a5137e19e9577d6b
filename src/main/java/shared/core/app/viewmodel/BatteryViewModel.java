/*
 * Gives a screen one device's battery records as LiveData, queried once from the app database's
 * battery DAO when the view model is built. The nested factory carries the application and the
 * device id, so ViewModelProvider can build a model whose constructor needs both.
 */
package shared.core.app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.BatteryRecord;

import java.util.List;

/**
 * One tag's stored battery readings for a screen, newest first; they follow changes to the table.
 */
public class BatteryViewModel extends AndroidViewModel {

    private final LiveData<List<BatteryRecord>> records;

    public BatteryViewModel(Application application, String deviceId) {
        super(application);
        // The cast throws unless the application is NutTrackerApplication. The query runs once
        // here, so every later getRecords call returns the same LiveData instead of starting a new
        // query.
        records = ((NutTrackerApplication) application).getAppDatabase().getBatteryDao().loadBatteryRecords(deviceId);
    }

    public LiveData<List<BatteryRecord>> getRecords() {
        return records;
    }

    /** Creates the view model for the given device id. */
    public static class BatteryViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final String deviceId;

        public BatteryViewModelFactory(Application application, String deviceId) {
            this.application = application;
            this.deviceId = deviceId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Builds a BatteryViewModel whatever modelClass names; the unchecked cast holds only
            // when the caller asks for BatteryViewModel.
            return (T) new BatteryViewModel(application, deviceId);
        }
    }
}
