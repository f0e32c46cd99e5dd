package splash;

public class SplashControlStrategy {
}
