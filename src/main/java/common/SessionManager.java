package common;

public class SessionManager {
}
