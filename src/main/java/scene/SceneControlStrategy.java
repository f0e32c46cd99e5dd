package scene;

public class SceneControlStrategy {
}
