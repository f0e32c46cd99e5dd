package loader;

public class NativeLoader {
}
