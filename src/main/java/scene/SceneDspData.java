package scene;

public class SceneDspData {
}
