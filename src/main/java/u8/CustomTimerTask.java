package u8;

public class CustomTimerTask {
}
