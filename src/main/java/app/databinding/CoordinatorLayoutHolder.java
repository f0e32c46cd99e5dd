package app.databinding;

/** Holder type of a binding's view field that no expression reads; the binding leaves it null. */
final class CoordinatorLayoutHolder {
    private CoordinatorLayoutHolder() {
    }

    static final class Placeholder {
        private Placeholder() {
        }
    }
}
