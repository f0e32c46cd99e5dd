package app.service;

/**
 * Base of the app's static service helpers (such as PushDataManager).
 */
public class BaseService {
}
