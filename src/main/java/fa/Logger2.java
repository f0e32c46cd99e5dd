package fa;

public class Logger2 {
}
