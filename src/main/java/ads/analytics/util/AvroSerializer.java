package ads.analytics.util;

public class AvroSerializer {
}
