package contract;

public interface OpenScreenView {
}
