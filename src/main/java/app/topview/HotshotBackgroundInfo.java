package app.topview;

public class HotshotBackgroundInfo {
}
