/*
 * Keeps three long positions and an int size as an immutable value that is compared field by
 * field. A nested serializer moves the value in and out of SharedPreferences, storing each field
 * under its own caller-chosen key. Its load takes a default instance and builds a fresh value from
 * whichever keys are stored, while save writes all four keys.
 */
package app.material;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.material.observer.PrefOption;

public class AddressableMaterial implements PrefOption.CompoundValue {
    public final long pageAddress;
    public final long indexAddress;
    public final long dataAddress;
    public final int dataSize;

    public AddressableMaterial(long pageAddress, long indexAddress, long dataAddress, int dataSize) {
        this.pageAddress = pageAddress;
        this.indexAddress = indexAddress;
        this.dataAddress = dataAddress;
        this.dataSize = dataSize;
    }

    /**
     * The arguments arrive as autoboxed Long or Integer, so the equals call compares numeric
     * values rather than box identity.
     */
    private static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        // A subclass instance passes this test, so equality rests only on the four stored numbers.
        if (!(o instanceof AddressableMaterial)) {
            return false;
        }
        AddressableMaterial another = (AddressableMaterial) o;
        return objectsEqual(another.pageAddress, this.pageAddress) &&
                objectsEqual(another.indexAddress, this.indexAddress) &&
                objectsEqual(another.dataAddress, this.dataAddress) &&
                objectsEqual(another.dataSize, this.dataSize);
    }

    @Override
    public int hashCode() {
        // Equal fields give equal decimal strings and so equal hashes, which matches equals; XOR
        // ignores which field holds a value, so page 5 with index 7 hashes like page 7 with index
        // 5.
        return String.valueOf(pageAddress).hashCode()
                ^ String.valueOf(indexAddress).hashCode()
                ^ String.valueOf(dataAddress).hashCode()
                ^ String.valueOf(dataSize).hashCode();
    }

    @Override
    public String toString() {
        return "AddressableMaterial{" +
                pageAddress + " " +
                indexAddress + " " +
                dataAddress + " " +
                dataSize +
                "}";
    }

    /**
     * The four keys need to differ: save writes each field to its own key, so a shared key would
     * keep only the last value written, and load would read that value for both fields.
     */
    public static class AddressableMaterialPrefs implements PrefOption.OptionSerializer<AddressableMaterial> {
        @NonNull
        private final String pageAddressKey;
        @NonNull
        private final String indexAddressKey;
        @NonNull
        private final String dataAddressKey;
        @NonNull
        private final String dataSizeKey;

        public AddressableMaterialPrefs(@NonNull String pageAddressKey, @NonNull String indexAddressKey,
                                        @NonNull String dataAddressKey, @NonNull String dataSizeKey) {
            this.pageAddressKey = pageAddressKey;
            this.indexAddressKey = indexAddressKey;
            this.dataAddressKey = dataAddressKey;
            this.dataSizeKey = dataSizeKey;
        }

        @Override
        public boolean exists(@NonNull SharedPreferences prefs) {
            // True when any one of the four keys exists, so a partly stored value still counts as
            // present; load fills the absent fields from def.
            return prefs.contains(pageAddressKey) || prefs.contains(indexAddressKey)
                    || prefs.contains(dataAddressKey) || prefs.contains(dataSizeKey);
        }

        @Override
        public AddressableMaterial load(@NonNull SharedPreferences prefs, @NonNull AddressableMaterial def) {
            // Each field falls back to def on its own, so if only dataSizeKey is stored, the three
            // addresses come straight from def.
            return new AddressableMaterial(
                    prefs.getLong(pageAddressKey, def.pageAddress),
                    prefs.getLong(indexAddressKey, def.indexAddress),
                    prefs.getLong(dataAddressKey, def.dataAddress),
                    prefs.getInt(dataSizeKey, def.dataSize));
        }

        @Override
        public void save(@NonNull SharedPreferences prefs, @NonNull AddressableMaterial value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(pageAddressKey, value.pageAddress).apply();
            editor.putLong(indexAddressKey, value.indexAddress).apply();
            editor.putLong(dataAddressKey, value.dataAddress).apply();
            // The size is written as an int to match getInt in load, because SharedPreferences
            // throws ClassCastException when a key is read as a different type than it was stored.
            editor.putInt(dataSizeKey, value.dataSize).apply();
        }
    }
}
