/*
 * Converts the parser's current token to a String. String tokens and other scalars are read as
 * text, and embedded objects are handled case by case: null stays null, byte arrays are turned
 * into text through Base64Variants, and anything else uses toString(). Arrays, objects and other
 * non-scalar tokens raise the exception the context builds.
 */
package app.json.deser;

import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.Base64Variants;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.JsonParser;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.JsonToken;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.map.DeserializationContext;
import com.renvozo.business.ads.analytics.bigdata.avrol.jackson.map.TypeDeserializer;

import java.io.IOException;

@annotate.StandardImpl
public class StringDeserializer extends ScalarDeserializer<String>
{
    public StringDeserializer() { super(String.class); }

    @Override
    public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
        JsonToken curr = jp.l();
        // Usually should just get string value:
        if (curr == JsonToken.VALUE_STRING) {
            return jp.P();
        }
        // Embedded values are allowed as well
        if (curr == JsonToken.VALUE_EMBEDDED_OBJECT) {
            Object ob = jp.s();
            if (ob == null) {
                return null;
            }
            if (ob instanceof byte[]) {
                return Base64Variants.a().c((byte[]) ob, false);
            }
            // otherwise, try conversion using toString()...
            return ob.toString();
        }
        // Any other scalar token is returned as its text
        if (!curr.isScalarValue()) {
            // The exception is built by the context from the target class and the offending token.
            throw ctxt.q(valueClass, curr);
        }
        return jp.P();
    }

    /*
    /**********************************************************
    /* Overrides
    /**********************************************************
     */

    @Override
    public String deserializeWithType(JsonParser jp, DeserializationContext ctxt,
            TypeDeserializer typeDeserializer) throws IOException {
        // The type deserializer is ignored, so typed and untyped reads give the same result.
        return deserialize(jp, ctxt);
    }
}
