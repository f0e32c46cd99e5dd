package adutil;

public class Logger2 {
}
