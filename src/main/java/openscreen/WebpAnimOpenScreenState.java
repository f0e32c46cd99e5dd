package openscreen;

public class WebpAnimOpenScreenState {
}
