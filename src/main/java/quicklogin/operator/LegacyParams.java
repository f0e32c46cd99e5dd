/*
 * Deprecated token holder built with a null token; its toMap always returns null.
 */
package quicklogin.operator;

import java.util.Map;

@Deprecated
public class LegacyParams extends AbstractToken {

    protected LegacyParams() {
        super(null);
    }

    public Map<String, String> toMap() {
        return null;
    }
}
