package nativead;

public class NativeAdUtils {
}
