package xy;

public class g_2<T> {
}
