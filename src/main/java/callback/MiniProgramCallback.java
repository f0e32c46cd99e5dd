package callback;

public class MiniProgramCallback {
}
