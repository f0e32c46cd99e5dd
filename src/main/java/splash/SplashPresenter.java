package splash;

public class SplashPresenter {
}
