package app.tracker.core.viewmodel;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.LocationDao;
import com.zenranor.blehunter.db.entity.LocationRecord;

import java.util.List;
import java.util.concurrent.Executor;

public class LocationViewModel extends AndroidViewModel {

    private final String deviceAddress;
    private final LiveData<List<LocationRecord>> records;
    private final LocationDao dao;
    private final Executor executor;

    public LocationViewModel(Application application, LocationDao dao, Executor executor, String deviceAddress, int limit) {
        super(application);
        this.deviceAddress = deviceAddress;
        this.dao = dao;
        this.executor = executor;

        // Loaded once, so the records stay tied to this address for the view model's lifetime.
        records = dao.loadLocationRecords(this.deviceAddress, limit);
    }

    public LiveData<List<LocationRecord>> getRecords() {
        return records;
    }

    /** Stores a record (an address found for it, say) off the main thread; getRecords follows. */
    public void save(LocationRecord record) {
        executor.execute(() -> dao.insert(record));
    }

    /** Creates the view model with the application's DAO for the given device address. */
    public static class LocationViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final LocationDao dao;
        private final Executor executor;
        private final String deviceAddress;
        private final int limit;

        public LocationViewModelFactory(Application application, String deviceAddress, int limit) {
            this.application = application;
            this.deviceAddress = deviceAddress;
            this.limit = limit;
            // The application must be a NutTrackerApplication, or construction throws
            // ClassCastException.
            this.dao = ((NutTrackerApplication) application).getAppDatabase().getLocationDao();
            this.executor = ((NutTrackerApplication) application).getAppDatabase().getQueryExecutor();
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modeClass) {
            // Always builds a LocationViewModel whatever class is requested, so this factory
            // must only be asked for that type; any other cast fails at the caller.
            return (T) new LocationViewModel(application, dao, executor, deviceAddress, limit);
        }
    }
}
