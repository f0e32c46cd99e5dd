package display;

public abstract class BaseControlStrategy<T> {
}
