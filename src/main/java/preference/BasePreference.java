package preference;

public abstract class BasePreference {
}
