package token;

public class TokenUtils {
}
