package callback;

public class DspCallbackAdapter {
}
