package com.zenranor.blehunter.viewmodel;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.LocationDao;
import com.zenranor.blehunter.db.entity.LocationRecord;

import java.util.List;

public class LocationRecordViewModel extends AndroidViewModel {

    private final String deviceAddress;
    private final LiveData<List<LocationRecord>> records;

    public LocationRecordViewModel(Application application, LocationDao dao, String deviceAddress) {
        super(application);
        this.deviceAddress = deviceAddress;

        // Loaded once, so the records stay tied to this address for the view model's lifetime.
        records = dao.loadLocationRecords(this.deviceAddress);
    }

    public LiveData<List<LocationRecord>> getRecords() {
        return records;
    }

    /** Creates the view model with the application's DAO for the given device address. */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final LocationDao dao;
        private final String deviceAddress;

        public Factory(Application application, String deviceAddress) {
            this.application = application;
            this.deviceAddress = deviceAddress;
            // The application must be a NutTrackerApplication, or construction throws
            // ClassCastException.
            this.dao = ((NutTrackerApplication) application).getAppDatabase().getLocationDao();
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modeClass) {
            // Always builds a LocationRecordViewModel whatever class is requested, so this factory
            // must only be asked for that type; any other cast fails at the caller.
            return (T) new LocationRecordViewModel(application, dao, deviceAddress);
        }
    }
}
