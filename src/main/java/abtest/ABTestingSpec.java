package abtest;

/**
 * One experiment the app takes part in; ABTestingManager.init is given the app's list of them.
 */
public class ABTestingSpec {
}
