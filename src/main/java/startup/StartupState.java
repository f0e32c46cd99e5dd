package startup;

public class StartupState {
}
