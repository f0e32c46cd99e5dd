package flow;

public class FlowPresenter {
}
