package callback;

public class DeeplinkInterceptor {
}
