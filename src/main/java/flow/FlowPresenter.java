package flow;

import presenter.PlainPresenter;

/** Shows an ad in a flow: its image and title. */
public class FlowPresenter extends PlainPresenter<FlowDspData, FlowControlStrategy> {
}
