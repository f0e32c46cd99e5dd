package app.ads.admob.media;

public class AdmobMediaHelper {
}
