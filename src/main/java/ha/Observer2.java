package ha;

public interface Observer2<T> {
}
