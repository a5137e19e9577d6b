package common.tracker.app.data;

import com.zenranor.blehunter.db.AppDatabase;

/**
 * The one repository of the process, over the app's database.
 */
public class TrackerRepository {
    private static volatile TrackerRepository instance;

    private final AppDatabase database;

    private TrackerRepository(AppDatabase database) {
        this.database = database;
    }

    /** The first call's database is kept; later calls return the same repository. */
    public static TrackerRepository getInstance(AppDatabase database) {
        if (instance == null) {
            synchronized (TrackerRepository.class) {
                if (instance == null) {
                    instance = new TrackerRepository(database);
                }
            }
        }
        return instance;
    }
}
