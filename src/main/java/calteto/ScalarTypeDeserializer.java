/*
 * Reads a JSON value for a target type that otherwise needs type information, but accepts a plain
 * string, integer, floating-point number or boolean when the target's raw class can hold it. The
 * constructor computes one flag per scalar kind, and deserializeScalar uses those flags. The
 * untyped entry point always fails, while d tries a scalar first and hands any other token to the
 * supplied type deserializer.
 */
package calteto;

import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.JsonParser;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.map.c0_2;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.map.i_2;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.map.o_2;

import u6.a_2;

public class ScalarTypeDeserializer extends o_2<Object> {
    protected final a_2 valueType;

    protected final boolean stringType;
    protected final boolean booleanType;
    protected final boolean intType;
    protected final boolean doubleType;

    public ScalarTypeDeserializer(a_2 valueType)
    {
        this.valueType = valueType;
        final Class<?> raw = valueType.l();
        // true when raw is String or a supertype of it, so a target of Object accepts strings too.
        stringType = raw.isAssignableFrom(String.class);
        // the primitive needs its own check because boolean.class is not assignable from
        // Boolean.class.
        booleanType = (raw == Boolean.TYPE) || raw.isAssignableFrom(Boolean.class);
        intType = (raw == Integer.TYPE) || raw.isAssignableFrom(Integer.class);
        doubleType = (raw == Double.TYPE) || raw.isAssignableFrom(Double.class);
    }

    @Override
    public Object b(JsonParser jp, i_2 ctxt)
    {
        try {
            // the exception built by ctxt.l is caught below and rethrown unchanged, so even a
            // checked one escapes without a throws clause.
            throw ctxt.l(valueType.l(),
                    "abstract types can only be instantiated with additional type information");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object d(JsonParser jp, i_2 ctxt, c0_2 typeDeserializer)
    {
        Object result = deserializeScalar(jp, ctxt);
        // null means the token did not fit an enabled scalar kind, so the type deserializer reads
        // it instead.
        if (result == null) {
            result = typeDeserializer.c(jp, ctxt);
        }
        return result;
    }

    protected Object deserializeScalar(JsonParser jp, i_2 ctxt)
    {
        switch (jp.l()) {
            case VALUE_STRING:
                if (stringType) {
                    return jp.P();
                }
                break;
            case VALUE_NUMBER_INT:
                if (intType) {
                    return jp.z();
                }
                break;
            case VALUE_NUMBER_FLOAT:
                if (doubleType) {
                    return jp.o();
                }
                break;
            case VALUE_TRUE:
                if (booleanType) {
                    return Boolean.TRUE;
                }
                break;
            case VALUE_FALSE:
                if (booleanType) {
                    return Boolean.FALSE;
                }
                break;
            // any other token kind falls through to null.
            default:
        }
        return null;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // the cast is erased, so nothing is checked at runtime; the RuntimeException return type
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
