package listener;

public interface DspRenderListener {
}
