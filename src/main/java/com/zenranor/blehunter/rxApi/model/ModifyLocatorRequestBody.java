/*
 * Immutable body carrying a locator's integer mode with its SilenceTime2 sleep setting.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.entity.SilenceTime2;

public class ModifyLocatorRequestBody {
	public final int mode;
	public final SilenceTime2 sleep_time;

	public ModifyLocatorRequestBody(int mode, SilenceTime2 sleep_time) {
		this.mode = mode;
		this.sleep_time = sleep_time;
	}
}
