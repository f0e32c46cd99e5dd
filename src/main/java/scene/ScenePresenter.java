package scene;

public class ScenePresenter {
}
