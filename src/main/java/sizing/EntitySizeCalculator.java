package sizing;

import com.renvozo.business.ads.analytics.common.entities.BaseEntity;

/** Size of an analytics entity as the report queue counts it: the UTF-8 bytes of its summary string. */
public final class EntitySizeCalculator {
    private EntitySizeCalculator() {
    }

    public static int calculate(BaseEntity entity) {
        if (entity == null) {
            return 0;
        }
        return entity.string().getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    }
}
