// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: how long
// and how often to scan, the scan mode and the filters.
package cn.bingerz.flipble.scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan rule: each round lasts scanDuration ms; a cycled scan pauses scanInterval ms between
 * rounds. The mode is one of Android's ScanSettings.SCAN_MODE_* values.
 */
public class ScanRuleConfig {

    private final long scanDuration;
    private final long scanInterval;
    private final int scanMode;
    private final List<ScanFilterConfig> filterConfigs;

    ScanRuleConfig(Builder builder) {
        scanDuration = builder.scanDuration;
        scanInterval = builder.scanInterval;
        scanMode = builder.scanMode;
        filterConfigs = builder.filterConfigs;
    }

    public long getScanDuration() {
        return scanDuration;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public int getScanMode() {
        return scanMode;
    }

    public List<ScanFilterConfig> getScanFilterConfigs() {
        return filterConfigs;
    }

    @Override
    public String toString() {
        return "ScanRuleConfig{duration=" + scanDuration + ", interval=" + scanInterval
                + ", mode=" + scanMode + ", filters=" + filterConfigs.size() + "}";
    }

    public static class Builder {

        private long scanDuration = 10000L;
        private long scanInterval = 0L;
        private int scanMode = 0;
        private List<ScanFilterConfig> filterConfigs = new ArrayList<>();

        public Builder setScanDuration(long scanDuration) {
            this.scanDuration = scanDuration;
            return this;
        }

        public Builder setScanInterval(long scanInterval) {
            this.scanInterval = scanInterval;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setScanFilterConfigs(List<ScanFilterConfig> filterConfigs) {
            this.filterConfigs = filterConfigs;
            return this;
        }

        public ScanRuleConfig build() {
            return new ScanRuleConfig(this);
        }
    }
}
