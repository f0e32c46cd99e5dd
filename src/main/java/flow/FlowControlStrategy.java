package flow;

public class FlowControlStrategy {
}
