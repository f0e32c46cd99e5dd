package recorder;

public class ShowSuccessRecorder {
}
