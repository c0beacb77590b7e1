/*
 * Declares the abstract value type for the app's environment: five accessors for storage, key,
 * audit, HCE-opening and preference collaborators, plus a matching builder. Callers get the
 * concrete generated builder through builder() and finish with build(), which requires all five
 * values.
 */
package com.oblevex.justin.models;

import android.os.Parcelable;

import com.oblevex.justin.obscured.AppPreferences;
import com.oblevex.justin.obscured.AuditManager;
import com.oblevex.justin.obscured.HceOpeningController;
import com.oblevex.justin.obscured.KeyManager;
import com.oblevex.justin.obscured.RealmDataManager;

/**
 * Contains environment info.
 */
public abstract class Environment implements Parcelable {

    public abstract RealmDataManager storageManager();

    public abstract KeyManager networkManager();

    public abstract AuditManager auditManager();

    public abstract HceOpeningController hceManager();

    public abstract AppPreferences prefUtils();

    /**
     * Returns a builder pre-filled with this instance's values, for making a modified copy.
     */
    public abstract Builder toBuilder();

    public abstract static class Builder {

        public abstract Builder storageManager(RealmDataManager storage);

        public abstract Builder networkManager(KeyManager network);

        public abstract Builder auditManager(AuditManager audit);

        public abstract Builder hceManager(HceOpeningController hce);

        public abstract Builder prefUtils(AppPreferences prefUtils);

        public abstract Environment build();

    }

    /**
     * Returns a fresh, empty builder; calling build() before all five setters have run throws
     * IllegalStateException.
     */
    public static Builder builder() {
        return new AutoParcel_Environment.Builder();
    }

}
