package norlano.websupport.lucene;

import norlano.websupport.util.phonetic.MetaphoneBR;

import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/*
 * Filtro para melhorar pesquisa textual por fonemas.
 */
public class MetaphoneBRFilter extends TokenFilter {

    private boolean inject = false;
    protected AttributeSource.State save = null;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final PositionIncrementAttribute posAtt = addAttribute(PositionIncrementAttribute.class);
    private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

    /**
     * Create a MetaphoneBR filter with a stream
     */
    public MetaphoneBRFilter(TokenStream input) {
        super(input);
    }

    /**
     * @see TokenStream
     * @return
     * @throws IOException
     */
    @Override
    public final boolean incrementToken() throws IOException {
        // emite o token original guardado na chamada anterior
        if (save != null) {
            // The original token stored on the previous call is emitted before the next input
            // token is read.
            restoreState(save);
            save = null;
            return true;
        }

        if (!input.incrementToken()) {
            return false; // EOF
        }

        // Keyword tokens, empty terms, empty phonetic results and results equal to the term
        // ignoring case all pass through unchanged.
        if (keywordAttr.isKeyword()) { // n aplicar em palavras marcadas com keyword
            return true;
        }
        if (termAtt.length() == 0) { // n aplicar se possui tamanho 0
            return true;
        }
        String term = termAtt.toString();
        String phoneticTerm = MetaphoneBR.metaphone(termAtt.toString(), true);
        if (Strings.isNullOrEmpty(phoneticTerm)) { // n aplica se o metaphone nao gerar resultado
            return true;
        }
        if (phoneticTerm.toLowerCase().equals(term.toLowerCase())) { // se transformado for igual, ignora...
            return true;
        }

        // With inject false, the phonetic form replaces the term in place, keeping the same
        // position and offsets.
        if (!inject) {
            // sobrescreve a palavra original pelo metaphone
            termAtt.setEmpty().append(phoneticTerm);
        } else {
            int origOffset = posAtt.getPositionIncrement();
            posAtt.setPositionIncrement(0);
            save = captureState();
            
            keywordAttr.setKeyword(true); // marca com keyword
            posAtt.setPositionIncrement(origOffset);
            
            termAtt.setEmpty().append(phoneticTerm);
        }

        return true;
    }

    @Override
    public void reset() throws IOException {
        // Clearing save keeps a token captured before reset from leaking into the next stream.
        input.reset();
        save = null;
    }
}
