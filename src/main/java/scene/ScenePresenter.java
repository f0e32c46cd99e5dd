package scene;

import presenter.PlainPresenter;

/** Shows a scene ad: its image and title. */
public class ScenePresenter extends PlainPresenter<SceneDspData, SceneControlStrategy> {
}
