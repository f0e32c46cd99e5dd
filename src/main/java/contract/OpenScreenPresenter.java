package contract;

public interface OpenScreenPresenter {
}
