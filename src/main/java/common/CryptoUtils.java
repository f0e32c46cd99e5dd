package common;

public class CryptoUtils {
}
