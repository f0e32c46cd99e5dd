package flow;

public class FlowDspData {
}
