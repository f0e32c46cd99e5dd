package lifecycle;

public interface ViewContainerLifecycleListener {
}
