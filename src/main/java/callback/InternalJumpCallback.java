package callback;

public class InternalJumpCallback {
}
