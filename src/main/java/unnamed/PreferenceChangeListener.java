/*
 * Watches shared preferences for consent keys. On a match it logs and calls schedule(500L) on the
 * owner's consentTask.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Objects;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final ResultOwner host;

	public PreferenceChangeListener(ResultOwner resultOwner) {
		this.host = resultOwner;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		ResultOwner owner = this.host;
		ServiceHost serviceHost = (ServiceHost) owner.service;
		// With EXTENDED_TCF_KEYS off, only IABTCF_TCString triggers the task. With it on,
		// IABTCF_gdprApplies and IABTCF_EnableAdvertiserConsentMode trigger it too.
		if (!serviceHost.config.isEnabled(null, Flags.EXTENDED_TCF_KEYS)) {
			// Objects.equals accepts a null key, which Android passes when the preferences are
			// cleared.
			if (Objects.equals(key, "IABTCF_TCString")) {
				ServiceHost.checkInitialized(serviceHost.logger);
				serviceHost.logger.debug.log("IABTCF_TCString change picked up in listener.");
				TaskBase taskBase = owner.consentTask;
				// The task must already exist when a matching key changes.
				Preconditions2.checkNotNull(taskBase);
				taskBase.schedule(500L);
				return;
			}
			return;
		}
		if (Objects.equals(key, "IABTCF_TCString") || Objects.equals(key, "IABTCF_gdprApplies") || Objects.equals(key, "IABTCF_EnableAdvertiserConsentMode")) {
			ServiceHost.checkInitialized(serviceHost.logger);
			serviceHost.logger.debug.log("IABTCF_TCString change picked up in listener.");
			TaskBase taskBase = owner.consentTask;
			Preconditions2.checkNotNull(taskBase);
			taskBase.schedule(500L);
		}
	}
}
