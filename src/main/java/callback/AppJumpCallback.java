package callback;

public class AppJumpCallback {
}
