package app.shared.core.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;

import java.util.List;

import app.tracker.data.db.dao.NutDao;

/**
 * The bound tags from the database for a screen: all of them, and the one with the screen's
 * device id. Both follow changes to the table.
 */
public class NutViewModel extends AndroidViewModel {

    private final NutDao dao;
    private final String deviceId;
    private LiveData<List<Nut>> nuts;
    private LiveData<Nut> nut;

    public NutViewModel(Application application, NutDao dao, String deviceId) {
        super(application);
        this.dao = dao;
        this.deviceId = deviceId;
    }

    /** Every bound tag, oldest first. */
    public LiveData<List<Nut>> getNuts() {
        if (nuts == null) {
            nuts = dao.loadNuts();
        }
        return nuts;
    }

    /** The tag with the device id this view model was made for (null while there is none). */
    public LiveData<Nut> getNut() {
        if (nut == null) {
            nut = dao.loadNut(deviceId);
        }
        return nut;
    }

    /** Creates the view model with the application's database for the given device id. */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final String deviceId;

        public Factory(Application application, String deviceId) {
            this.application = application;
            this.deviceId = deviceId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(Class<T> modelClass) {
            NutDao dao = ((NutTrackerApplication) application).getAppDatabase().nutDao();
            return (T) new NutViewModel(application, dao, deviceId);
        }
    }
}
