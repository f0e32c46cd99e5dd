package effect;

/**
 * Listens to an effect renderer of the camera (AbsRendererProxy keeps the one it is given).
 */
public interface EffectListener {
}
