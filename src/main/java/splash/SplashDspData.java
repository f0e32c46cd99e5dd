package splash;

public class SplashDspData {
}
