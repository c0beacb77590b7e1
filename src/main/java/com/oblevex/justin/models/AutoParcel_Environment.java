/*
 * Holds five required collaborators as one immutable, Parcelable value. Instances come from
 * Builder.build, which reports every unset property at once, or from CREATOR reading a Parcel.
 * Both paths end in the private constructor, which rejects nulls. writeToParcel and the Parcel
 * constructor must handle the five components in the same order, because the Parcel carries no
 * names. equals and hashCode both use all five components, so equal values give equal hashes.
 */
package com.oblevex.justin.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblevex.justin.obscured.AppPreferences;
import com.oblevex.justin.obscured.AuditManager;
import com.oblevex.justin.obscured.HceOpeningController;
import com.oblevex.justin.obscured.KeyManager;
import com.oblevex.justin.obscured.RealmDataManager;

final class AutoParcel_Environment extends Environment {

    /**
     * Entry point Android uses to rebuild instances from a Parcel; it delegates to the private
     * Parcel constructor, so unparceled values get the same null checks as built ones.
     */
    public static final Parcelable.Creator<AutoParcel_Environment> CREATOR =
            new Parcelable.Creator<AutoParcel_Environment>() {
                @Override
                public AutoParcel_Environment createFromParcel(Parcel in) {
                    return new AutoParcel_Environment(in);
                }

                @Override
                public AutoParcel_Environment[] newArray(int size) {
                    return new AutoParcel_Environment[size];
                }
            };

    /**
     * Class loader handed to Parcel.readValue so it can resolve the component classes when it
     * reads them back.
     */
    private static final ClassLoader CL = AutoParcel_Environment.class.getClassLoader();

    private final RealmDataManager storageManager;

    private final KeyManager networkManager;

    private final AuditManager auditManager;

    private final HceOpeningController hceManager;

    private final AppPreferences prefUtils;

    /**
     * The single point where fields are assigned: each argument is checked before it is stored, so
     * a constructed instance never holds a null component.
     */
    private AutoParcel_Environment(
            RealmDataManager storageManager,
            KeyManager networkManager,
            AuditManager auditManager,
            HceOpeningController hceManager,
            AppPreferences prefUtils) {
        // A builder setter called with null still marks that property as set, so a null reaches
        // this check and fails with NullPointerException rather than the builder's
        // IllegalStateException.
        if (storageManager == null) {
            throw new NullPointerException("Null storageManager");
        }
        this.storageManager = storageManager;
        if (networkManager == null) {
            throw new NullPointerException("Null networkManager");
        }
        this.networkManager = networkManager;
        if (auditManager == null) {
            throw new NullPointerException("Null auditManager");
        }
        this.auditManager = auditManager;
        if (hceManager == null) {
            throw new NullPointerException("Null hceManager");
        }
        this.hceManager = hceManager;
        if (prefUtils == null) {
            throw new NullPointerException("Null prefUtils");
        }
        this.prefUtils = prefUtils;
    }

    /**
     * Reads the components in exactly the order writeToParcel wrote them; reordering either side
     * would cast the wrong value and throw ClassCastException.
     */
    private AutoParcel_Environment(Parcel in) {
        this(
                (RealmDataManager) in.readValue(CL),
                (KeyManager) in.readValue(CL),
                (AuditManager) in.readValue(CL),
                (HceOpeningController) in.readValue(CL),
                (AppPreferences) in.readValue(CL));
    }

    @Override
    public RealmDataManager storageManager() {
        return storageManager;
    }

    @Override
    public KeyManager networkManager() {
        return networkManager;
    }

    @Override
    public AuditManager auditManager() {
        return auditManager;
    }

    @Override
    public HceOpeningController hceManager() {
        return hceManager;
    }

    @Override
    public AppPreferences prefUtils() {
        return prefUtils;
    }

    @Override
    public String toString() {
        return "Environment{"
                + "storageManager=" + storageManager + ", "
                + "networkManager=" + networkManager + ", "
                + "auditManager=" + auditManager + ", "
                + "hceManager=" + hceManager + ", "
                + "prefUtils=" + prefUtils
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any Environment, not only this class, and compares through the accessors; this
        // side's fields are never null, so the equals calls cannot throw on this side.
        if (o instanceof Environment) {
            Environment that = (Environment) o;
            return this.storageManager.equals(that.storageManager())
                    && this.networkManager.equals(that.networkManager())
                    && this.auditManager.equals(that.auditManager())
                    && this.hceManager.equals(that.hceManager())
                    && this.prefUtils.equals(that.prefUtils());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starting from 1, the first multiply gives 1000003, which is then XORed with
        // storageManager's hash; each later component repeats the multiply-then-XOR step, and int
        // overflow wraps silently.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.storageManager.hashCode();
        h$ *= 1000003;
        h$ ^= this.networkManager.hashCode();
        h$ *= 1000003;
        h$ ^= this.auditManager.hashCode();
        h$ *= 1000003;
        h$ ^= this.hceManager.hashCode();
        h$ *= 1000003;
        h$ ^= this.prefUtils.hashCode();
        return h$;
    }

    @Override
    public Environment.Builder toBuilder() {
        // Pre-fills a new builder with all five current values and marks them set, so build()
        // succeeds unless a setter is later given null.
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors that need special handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeValue must be able to marshal each component, and the write order here is
        // the read order used by the Parcel constructor.
        dest.writeValue(storageManager);
        dest.writeValue(networkManager);
        dest.writeValue(auditManager);
        dest.writeValue(hceManager);
        dest.writeValue(prefUtils);
    }

    /**
     * Mutable builder that records which setters have run, so build can tell "never set" apart
     * from "set".
     */
    public static final class Builder extends Environment.Builder {
        private RealmDataManager storageManager;
        private KeyManager networkManager;
        private AuditManager auditManager;
        private HceOpeningController hceManager;
        private AppPreferences prefUtils;
        /**
         * Bit i is set once property i has a setter call: 0 storageManager, 1 networkManager, 2
         * auditManager, 3 hceManager, 4 prefUtils.
         */
        private final java.util.BitSet set$ = new java.util.BitSet();

        public Builder() {
        }

        public Builder(Environment source) {
            storageManager(source.storageManager());
            networkManager(source.networkManager());
            auditManager(source.auditManager());
            hceManager(source.hceManager());
            prefUtils(source.prefUtils());
        }

        @Override
        public Environment.Builder storageManager(RealmDataManager storageManager) {
            this.storageManager = storageManager;
            set$.set(0);
            return this;
        }

        @Override
        public Environment.Builder networkManager(KeyManager networkManager) {
            this.networkManager = networkManager;
            set$.set(1);
            return this;
        }

        @Override
        public Environment.Builder auditManager(AuditManager auditManager) {
            this.auditManager = auditManager;
            set$.set(2);
            return this;
        }

        @Override
        public Environment.Builder hceManager(HceOpeningController hceManager) {
            this.hceManager = hceManager;
            set$.set(3);
            return this;
        }

        @Override
        public Environment.Builder prefUtils(AppPreferences prefUtils) {
            this.prefUtils = prefUtils;
            set$.set(4);
            return this;
        }

        @Override
        public Environment build() {
            // Fewer than five set bits means at least one property was never assigned.
            if (set$.cardinality() < 5) {
                String[] propertyNames = {
                    "storageManager",
                    "networkManager",
                    "auditManager",
                    "hceManager",
                    "prefUtils"
                };
                StringBuilder missing = new StringBuilder();
                // For example, with only storageManager and prefUtils set, bits 1 to 3 are clear
                // and the message becomes "Missing required properties: networkManager
                // auditManager hceManager".
                for (int i = 0; i < 5; ++i) {
                    if (!set$.get(i)) {
                        missing.append(' ').append(propertyNames[i]);
                    }
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The constructor still checks each value for null, because set$ tracks only that a
            // setter ran.
            return new AutoParcel_Environment(
                    this.storageManager,
                    this.networkManager,
                    this.auditManager,
                    this.hceManager,
                    this.prefUtils);
        }
    }

}
