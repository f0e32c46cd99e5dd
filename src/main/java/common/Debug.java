package common;

public class Debug {
}
