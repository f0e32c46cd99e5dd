package adentity;

public class AllAnalyticsAdEntity {
}
