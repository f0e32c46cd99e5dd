/*
 * A typed setting stored in SharedPreferences, holding a default, a current value and a list of
 * options to cycle through. Allowed types are Boolean, Integer, Float, Long, String, Pair, or a
 * CompoundValue that has a serializer. Values are read lazily through loadIfNeeded on the first
 * loading getter or setter. When persisting is on, each accepted change in applyValue is written
 * back through saveTo, listeners are notified, and a parent option is kept equal. A pending value
 * records the last setValue argument, or the value before a setRaw, and commit re-applies it. Each
 * instance registers itself in OptionRegistry, and equality and hashing use only the key.
 */
package app.material.observer;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import prefs.PrefsHelper;

public class PrefOption<T> {
    /**
     * When true, loadIfNeeded may read from prefs and accepted changes with persist set are
     * written back.
     */
    public boolean persistEnabled = false;
    /**
     * Set only by loadFrom when it actually reads; once true, loadIfNeeded never reads again.
     */
    public boolean loadedFromPrefs = false;
    public List<T> options;
    public String key;
    public String prefsName;
    public T defaultValue;

    public static final Boolean TRUE_VALUE = true;
    public static final Boolean FALSE_VALUE = false;
    /**
     * Matched against the exact class of the default, so a subclass is accepted only if it
     * implements CompoundValue.
     */
    public static final List SUPPORTED_TYPES = new ArrayList<>(Arrays.asList(Boolean.class, Integer.class, Float.class, Long.class, String.class, Pair.class));
    /**
     * Last value given to setValue or setPending, or the value replaced by setRaw; flushPending
     * applies it and clears it.
     */
    private T pendingValue = null;
    /**
     * Becomes true on the first accepted change to a different object and is cleared only through
     * setChanged; updateOptions uses it to decide whether to move the current value to a new
     * default.
     */
    private boolean changed = false;
    private T currentValue;
    /**
     * Maps each value to a label for getDisplayName; while it is null, the label is "".
     */
    private HashMap<T, String> displayNames = null;
    private Set<PrefOption.OptionListener> listeners;
    private PrefOption parentOption;


    /**
     * Boolean option with options [true, false], no prefs name and persisting off, so it never
     * reads from or writes to prefs.
     */
    public PrefOption(String key, @NonNull Boolean defaultValue) {
        this(null, key, (T) defaultValue, Arrays.asList((T) TRUE_VALUE, (T) FALSE_VALUE), false);
    }

    /**
     * Unlike the key-only form, persisting is on here because it goes through the four-argument
     * constructor.
     */
    public PrefOption(String prefsName, String key, @NonNull Boolean defaultValue) {
        this(prefsName, key, (T) defaultValue, Arrays.asList((T) TRUE_VALUE, (T) FALSE_VALUE));
    }

    public PrefOption(String prefsName, String key, @NonNull Boolean defaultValue, boolean persistEnabled) {
        this(prefsName, key, (T) defaultValue, Arrays.asList((T) TRUE_VALUE, (T) FALSE_VALUE), persistEnabled);
    }

    public PrefOption(String prefsName, String key, @NonNull T defaultValue, @NonNull List<T> options) {
        this(prefsName, key, defaultValue, options, true);
    }

    public PrefOption(String prefsName, String key, @NonNull T defaultValue, @NonNull List<T> options, boolean persistEnabled) {
        this(prefsName, key, defaultValue, options, null, persistEnabled);
    }

    /**
     * Throws if the key is empty, the options are empty or start with null, the default's class is
     * unsupported, or a CompoundValue default comes without a serializer. The value starts at the
     * default and is not read from prefs until the first loading getter, setValue, selectNext or setRaw.
     */
    public PrefOption(String prefsName, String key, @NonNull T defaultValue, @NonNull List<T> options, @Nullable PrefOption.OptionSerializer optionSerializer, boolean persistEnabled) {
        // Checks run in order: empty key, then empty options or a null first option, then an
        // unsupported default type, then a compound default without a serializer.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Option key must not be empty!");
        } else if (options.isEmpty() || options.get(0) == null) {
            throw new IllegalArgumentException("Option default and options must not be empty!");
        } else if (!SUPPORTED_TYPES.contains(defaultValue.getClass()) && !PrefOption.CompoundValue.class.isInstance(defaultValue)) {
            throw new IllegalArgumentException("Option type must be types from Boolean, Integer, Float, Long, Double, String, Pair, or Compound implementation!");
        } else if (PrefOption.CompoundValue.class.isInstance(defaultValue) && optionSerializer == null) {
            throw new IllegalArgumentException("Option of Compound type must provide a non-null CompoundSpEditor!");
        } else {
            this.prefsName = prefsName;
            this.key = key;
            this.defaultValue = defaultValue;
            this.pendingValue = null;
            this.options = options;
            this.currentValue = defaultValue;
            // The key was already checked to be non-empty, so this equals the passed flag.
            this.persistEnabled = persistEnabled && !TextUtils.isEmpty(key);
            this.serializer = optionSerializer;
            OptionRegistry.register(this);
        }
    }

    /**
     * All three must hold: not yet loaded, persisting on, and a non-empty prefsName; with a null
     * prefsName the value stays in memory only.
     */
    private void loadIfNeeded() {
        if (!this.loadedFromPrefs && this.persistEnabled && !TextUtils.isEmpty(this.prefsName)) {
            this.loadFrom(PrefsHelper.getPreferences(this.prefsName));
        }

    }

    private void notifyListeners() {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            // Copies the set first, so a listener that adds or removes listeners during its
            // callback does not break the iteration over the HashSet.
            Iterator iterator = new ArrayList<>(this.listeners).iterator();

            while(iterator.hasNext()) {
                PrefOption.OptionListener listener = (PrefOption.OptionListener)iterator.next();
                listener.onOptionChanged(this);
            }
        }

    }

    /**
     * setValue stores the value as pending again, so pending is cleared afterwards; if the pending
     * value equals the current one, applyValue refuses it and nothing changes.
     */
    private PrefOption flushPending(boolean notify) {
        if (this.pendingValue != null) {
            this.setValue(this.pendingValue, notify);
            this.pendingValue = null;
        }

        return this;
    }

    /**
     * Each branch commits its own edit with apply(). A Pair stores only its Long halves, under key
     * + "_first" and key + "_second", and a compound value is left to the serializer.
     */
    public void saveTo(@Nullable SharedPreferences prefs) {
        if (prefs != null && !TextUtils.isEmpty(this.key)) {
            if (this.currentValue instanceof Boolean) {
                prefs.edit().putBoolean(this.key, (Boolean)this.currentValue).apply();
            } else if (this.currentValue instanceof Integer) {
                prefs.edit().putInt(this.key, (Integer)this.currentValue).apply();
            } else if (this.currentValue instanceof Float) {
                prefs.edit().putFloat(this.key, (Float)this.currentValue).apply();
            } else if (this.currentValue instanceof Long) {
                prefs.edit().putLong(this.key, (Long)this.currentValue).apply();
            } else if (this.currentValue instanceof String) {
                prefs.edit().putString(this.key, (String)this.currentValue).apply();
            } else if (this.currentValue instanceof Pair) {
                if (((Pair)this.currentValue).first instanceof Long) {
                    prefs.edit().putLong(this.key + "_first", (Long)((Pair)this.currentValue).first).apply();
                }

                if (((Pair)this.currentValue).second instanceof Long) {
                    prefs.edit().putLong(this.key + "_second", (Long)((Pair)this.currentValue).second).apply();
                }
            } else if (this.currentValue instanceof PrefOption.CompoundValue && this.serializer != null) {
                this.serializer.save(prefs, (CompoundValue)this.currentValue);
            }
        }

    }

    public boolean set(T newValue) {
        return this.setValue(newValue, true);
    }

    /** As setValue(newValue, true): listeners are told of a change. */
    public boolean setValue(T newValue) {
        return setValue(newValue, true);
    }

    /**
     * Loads first, so applyValue compares against the stored value rather than the default. The
     * argument is recorded as pending even when applyValue rejects it.
     */
    public boolean setValue(T newValue, boolean notify) {
        this.loadIfNeeded();
        this.pendingValue = newValue;
        return this.applyValue(newValue, notify, false, true);
    }

    /**
     * Neither loads nor touches pending; force lets an equal value be accepted again, which
     * repeats notification and saving.
     */
    public boolean updateValue(T newValue, boolean notifyListener, boolean force) {
        return this.applyValue(newValue, notifyListener, force, true);
    }

    public boolean applyValue(T newValue, boolean notifyListener, boolean force, boolean persist) {
        // Accepted only if non-null, of exactly the current value's class, and either forced or
        // not equal. Example: with current Integer 3, applyValue(3) is rejected unless forced,
        // applyValue(5) is accepted, and Long 3L is always rejected.
        if (newValue != null && this.currentValue.getClass() == newValue.getClass() && (force || !newValue.equals(this.currentValue))) {
            if (!this.changed && this.currentValue != newValue) {
                this.changed = true;
            }

            this.currentValue = newValue;
            if (notifyListener) {
                this.notifyListeners();
            }

            if (this.persistEnabled && persist) {
                this.saveTo(PrefsHelper.getPreferences(this.prefsName));
            }

            // The parent's value is read with getValue, which does not load; set on the parent
            // notifies and persists on the parent's own terms.
            if (this.parentOption != null && !this.parentOption.getValue().equals(this.currentValue)) {
                this.parentOption.set(newValue);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing this flag lets updateOptions move the current value to a new default again, as long
     * as nothing is stored in prefs.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Stores the value without applying it; commit applies it later.
     */
    public void setPending(T value) {
        this.pendingValue = value;
    }

    public void setDisplayNames(HashMap<T, String> displayNames) {
        if (displayNames != null) {
            this.displayNames = displayNames;
        }

    }

    /**
     * Drops any pending value and writes the current value as it is; the current value is not
     * changed.
     */
    public void reset() {
        this.pendingValue = null;
        if (this.persistEnabled) {
            this.saveTo(PrefsHelper.getPreferences(this.prefsName));
        }

    }

    public boolean setWithoutSave(T newValue) {
        return this.setWithoutSaveFlag(newValue, true);
    }

    public boolean setWithoutSaveFlag(T newValue, boolean notifyListener) {
        return this.setRaw(newValue, notifyListener, false);
    }

    /**
     * Loads, applies any earlier pending value without notifying, then keeps the current value as
     * pending and applies the new one without saving. Example: current A, setRaw(B) leaves B in
     * memory with A pending; commit(true) then calls setValue(A), which restores and saves A and
     * clears pending.
     */
    public boolean setRaw(T newValue, boolean notifyListener, boolean force) {
        this.loadIfNeeded();
        this.flushPending(false);
        this.pendingValue = this.currentValue;
        return this.applyValue(newValue, notifyListener, force, false);
    }

    /**
     * The set is dropped once it is empty, so notifyListeners stops at its null check.
     */
    public void removeListener(PrefOption.OptionListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
            if (this.listeners.isEmpty()) {
                this.listeners = null;
            }
        }

    }

    /**
     * index may equal the size, which appends; a larger index or an option already in the list
     * gives false. The list is replaced by a copy, so a fixed-size list such as one from
     * Arrays.asList can still grow.
     */
    public boolean addOption(T newOption, int index) {
        if (this.options != null && index <= this.options.size() && !this.options.contains(newOption)) {
            List<T> newOptionSet = new ArrayList<>(this.options);
            if (index < this.options.size()) {
                newOptionSet.add(index, newOption);
            } else {
                newOptionSet.add(newOption);
            }

            this.options = newOptionSet;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does not load, so it returns the default until some loading call has run.
     */
    public T getValue() {
        return this.currentValue;
    }

    /**
     * The typed getters load first and return a fallback (false, 0, 0.0f or null) when the value
     * has another type.
     */
    public Boolean getBoolean() {
        this.loadIfNeeded();
        return this.currentValue instanceof Boolean ? (Boolean)this.currentValue : false;
    }

    /**
     * Reads the default only and never loads.
     */
    public Integer getDefaultInt() {
        return this.defaultValue instanceof Integer ? (Integer)this.defaultValue : 0;
    }

    public Float getFloat() {
        this.loadIfNeeded();
        return this.currentValue instanceof Float ? (Float)this.currentValue : 0.0F;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the key is compared, matching hashCode; this is what makes OptionRegistry keep one
        // option per key.
        return obj instanceof PrefOption && this.key.equals(((PrefOption) obj).key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    public Integer getInt() {
        this.loadIfNeeded();
        return this.currentValue instanceof Integer ? (Integer)this.currentValue : 0;
    }

    public T getPending() {
        return this.pendingValue;
    }

    /**
     * Looks at the next option without changing anything and without loading. Example: options [1,
     * 2, 3] give 3 for current 2, 1 for current 3 (wrap), and 7 for current 7 (not in the list).
     */
    public T nextOption() {
        if (this.options.size() <= 1) {
            return this.currentValue;
        } else {
            int index = this.options.indexOf(this.currentValue);
            if (index >= 0 && index < this.options.size() - 1) {
                return this.options.get(index + 1);
            } else {
                return index == this.options.size() - 1 ? this.options.get(0) : this.currentValue;
            }
        }
    }

    public Float getNextFloat() {
        this.loadIfNeeded();
        T next = this.nextOption();
        return next instanceof Float ? (Float)next : 0.0F;
    }

    /**
     * Can return null when the map has no entry for the current value; an exception during the
     * lookup gives "".
     */
    public String getDisplayName() {
        this.loadIfNeeded();
        if (this.displayNames != null) {
            try {
                return this.displayNames.get(this.currentValue);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    public String getString() {
        this.loadIfNeeded();
        return this.currentValue instanceof String ? (String)this.currentValue : null;
    }

    public T getLoadedValue() {
        this.loadIfNeeded();
        return this.currentValue;
    }

    /**
     * Requires a non-null value of exactly the current value's class that is also in the options
     * list.
     */
    public boolean isValidOption(T value) {
        return value != null && this.currentValue.getClass() == value.getClass() && this.options.contains(value);
    }

    /**
     * For a compound default with a serializer, the serializer decides; otherwise it checks for
     * the plain key.
     */
    public boolean existsInPrefs() {
        if (this.persistEnabled && !TextUtils.isEmpty(this.prefsName) && !TextUtils.isEmpty(this.key)) {
            SharedPreferences prefs = PrefsHelper.getPreferences(this.prefsName);
            if (prefs != null) {
                if (this.defaultValue instanceof PrefOption.CompoundValue && this.serializer != null) {
                    return this.serializer.exists(prefs);
                }

                return prefs.contains(this.key);
            }
        }

        return false;
    }

    public boolean containsOption(T option) {
        return this.options != null && this.options.contains(option);
    }

    /**
     * Reads by the default's type, with the default as the fallback. For a Pair, a half of the
     * default that is not a Long falls back to 0L. Listeners are not told, and the loaded value is
     * not checked against the options.
     */
    public void loadFrom(SharedPreferences prefs) {
        if (prefs != null && !TextUtils.isEmpty(this.key)) {
            if (this.defaultValue instanceof Boolean) {
                this.currentValue = (T) Boolean.valueOf(prefs.getBoolean(this.key, (Boolean)this.defaultValue));
            } else if (this.defaultValue instanceof Integer) {
                this.currentValue = (T) Integer.valueOf(prefs.getInt(this.key, (Integer)this.defaultValue));
            } else if (this.defaultValue instanceof Float) {
                this.currentValue = (T) Float.valueOf(prefs.getFloat(this.key, (Float)this.defaultValue));
            } else if (this.defaultValue instanceof Long) {
                this.currentValue = (T) Long.valueOf(prefs.getLong(this.key, (Long)this.defaultValue));
            } else if (this.defaultValue instanceof String) {
                this.currentValue = (T)(prefs.getString(this.key, (String)this.defaultValue));
            } else if (this.defaultValue instanceof Pair) {
                Pair<?, ?> df = (Pair)this.defaultValue;
                this.currentValue = (T)(Pair.create(prefs.getLong(this.key + "_first", Long.class.isInstance(df.first) ?
                        (Long)df.first : 0L), prefs.getLong(this.key + "_second", Long.class.isInstance(df.second) ? (Long)df.second : 0L)));
            } else if (this.defaultValue instanceof PrefOption.CompoundValue && this.serializer != null) {
                this.currentValue = (T)(this.serializer.load(prefs, (PrefOption.CompoundValue)this.defaultValue));
            }

            this.loadedFromPrefs = true;
        }

    }

    public void next() {
        this.selectNext(true);
    }

    /**
     * A current value missing from the options is first reset to the default without notifying. It
     * then moves one step with wrap-around: options [true, false] with current true select false,
     * and false selects true. If the default is also missing, the index is -1 and nothing moves.
     */
    public void selectNext(boolean notify) {
        this.loadIfNeeded();
        if (!this.containsOption(this.currentValue)) {
            this.setValue(this.defaultValue, false);
        }

        if (this.options.size() > 1) {
            int index = this.options.indexOf(this.currentValue);
            if (index >= 0 && index < this.options.size() - 1) {
                this.setValue(this.options.get(index + 1), notify);
            } else if (index == this.options.size() - 1) {
                this.setValue(this.options.get(0), notify);
            }

        }
    }

    /**
     * Returns -1 for null or empty options, or when the current value is not in the list.
     */
    public int indexOfValue() {
        return this.options != null && this.options.size() > 0 ? this.options.indexOf(this.currentValue) : -1;
    }

    /**
     * Ignored when the new default's class differs from the current value's. The current value
     * moves to the new default only if it was never changed and nothing is stored in prefs, and it
     * is not checked against the new options.
     */
    public void updateOptions(@NonNull T defaultValue, @NonNull List<T> options) {
        if (this.currentValue != null && this.currentValue.getClass() == defaultValue.getClass()) {
            if (!options.isEmpty() && options.get(0) != null) {
                this.defaultValue = defaultValue;
                this.options = options;
                if (!this.changed && !this.existsInPrefs()) {
                    this.currentValue = defaultValue;
                }

            } else {
                throw new IllegalArgumentException("Option default and options must not be empty!");
            }
        }
    }

    /**
     * Stored in a HashSet, so adding the same listener twice keeps a single entry.
     */
    public void addListener(PrefOption.OptionListener listener) {
        if (this.listeners == null) {
            this.listeners = (Set<OptionListener>) new HashSet();
        }

        this.listeners.add(listener);
    }

    /**
     * set goes through setValue, so the default becomes the pending value afterwards; listeners
     * are notified and the value is saved only if it differs from the current one.
     */
    public void resetToDefault() {
        this.pendingValue = null;
        this.set(this.defaultValue);
    }

    /**
     * Applies the pending value through setValue and then clears it; with nothing pending it does
     * nothing.
     */
    public PrefOption commit(boolean notify) {
        return this.flushPending(notify);
    }

    // serializer
    @Nullable
    private PrefOption.OptionSerializer serializer;

    /**
     * Called after the current value is updated and before it is saved.
     */
    public interface OptionListener {
        void onOptionChanged(PrefOption option);
    }

    /**
     * load receives the option's default to fall back on; exists is what existsInPrefs reports for
     * compound options.
     */
    public interface OptionSerializer<T extends CompoundValue> {
        T load(@NonNull SharedPreferences prefs, @NonNull T defaultValue);

        void save(@NonNull SharedPreferences prefs, @NonNull T value);

        boolean exists(@NonNull SharedPreferences prefs);
    }

    /**
     * Marker type; any implementation is accepted as a value once a serializer is supplied.
     */
    public interface CompoundValue {
    }
}
