/*
 * Wraps each token stream it is given in a new MetaphoneBRFilter, passing its settings map to the
 * Lucene base factory.
 */
package norlano.websupport.lucene;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class MetaphoneBRFilterFactory extends TokenFilterFactory {

    /**
     * Creates a new MetaphoneBRFilterFactory
     */
    public MetaphoneBRFilterFactory(Map<String,String> args) {
        // The map goes to the base factory unchanged, and no entry in it changes how the filter
        // behaves.
        super(args);
    }
    @Override
    public MetaphoneBRFilter create(TokenStream input) {
        // A new filter per call, so its saved token state is never shared between streams.
        return new MetaphoneBRFilter(input);
    }
}
