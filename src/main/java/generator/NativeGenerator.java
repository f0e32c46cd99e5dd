package generator;

import com.renvozo.business.ads.core.callback.GeneratorCallback;

/** Builds a network's loaded ad into its layout and tells the callback how it went. */
public interface NativeGenerator {
    void generate(GeneratorCallback generatorCallback);

    void destroy();
}
