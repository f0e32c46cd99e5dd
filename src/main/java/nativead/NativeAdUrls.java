package nativead;

public class NativeAdUrls {
}
