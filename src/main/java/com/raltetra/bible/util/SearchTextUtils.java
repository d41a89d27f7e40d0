/*
 * Turns a raw search string into terms, expands each term into alternative spellings through a
 * table of linked code points, and compiles terms into case-insensitive matchers. parseSearchTerms
 * marks quoted or plus-prefixed terms as exact with a leading '+'; isExactTerm, stripExactMarker
 * and buildMatchers read that marker. The shared static variantMap is filled lazily by
 * ensureVariants on the first expandAllVariants call, through registerVariantGroup and
 * addVariantLink, and expandVariants reads it.
 */
package com.raltetra.bible.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static Utility methods related to the format of search strings,
 * as well as mapping search terms typed in one Ethiopic variant
 * to other variants.
 */


public class SearchTextUtils {

    //////////// Ethiopic Variant Handling //////////////////

    final static HashMap<Integer, List<Integer>> variantMap = new HashMap<>();

    /**
     * Captures an optional '+' followed by a run of quoted segments or non-space characters. For
     * example, +"in the" word yields the raw terms +"in the" and word.
     */
    static Pattern termPattern = Pattern.compile("(\\+?)((?:\".*?\"|\\S)+)");
    static Pattern wordPattern = Pattern.compile("[\\p{javaLetterOrDigit}'-]+");

    // links the given letters, then the same letters in each of the following orders
    private static void registerVariantGroup(int ... args){

        if( args != null ){

            addVariantLink( args );

            var newGroup = new int[ args.length ];

            // Offsets 1 to 6 link the code points args[k] + offset, and offset 7 links
            // mapEthiopicChar(args[k]) instead. For args 4656 and 4640 this links 4657 with 4641,
            // and so on up to 4662 with 4646. newGroup can be reused because its int values are
            // boxed into the lists.
            for( int repeat = 1; repeat < 8; repeat ++){

                int index = 0;
                for( int cp : args  ) {

                    newGroup[index] = repeat == 7 ? mapEthiopicChar((char) cp) : cp + repeat;
                    index++;
                }

                addVariantLink( newGroup );
            }
        }
    }

    private static void addVariantLink(int ... args){

        synchronized( variantMap ) {

            if (args != null) {

                // Each member is linked to every other member in both directions, never to itself,
                // and entries are appended without checking for repeats.
                for (int c : args) {

                    if( variantMap.get(c) == null )
                        variantMap.put(c, new ArrayList<>());

                    for (int link : args) {

                        if (c != link) {
                            variantMap.get(c).add(link);
                        }
                    }
                }
            }
        }
    }

    public static String[] parseSearchTerms( String search ){

        ArrayList<String> rawTerms = new ArrayList<>();
        ArrayList<String> terms = new ArrayList<>();

        Matcher matcher = termPattern.matcher(search.toLowerCase( Locale.getDefault()));
        while(matcher.find()){
            rawTerms.add( matcher.group(1) + matcher.group(2) );
        }

        // Leading '+' and quote characters are peeled off one at a time, and a surrounding or
        // opening quote also makes the term exact. Thus +"love" becomes +love and "in the" becomes
        // +in the, while a lone + or "" shrinks to nothing and is dropped.
        for( var rt : rawTerms ) {

            // remove quotes and + to convert to a search term
            var t = rt;
            var plusFlag = false;

            loop:
            while (true) {

                if (t.length() >= 1 && t.charAt(0) == '+') {
                    t = t.substring(1);
                    plusFlag = true;
                    continue;
                }

                if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') {
                    t = t.substring(1, t.length() - 1);
                    plusFlag = true;
                    continue;
                }

                if (t.length() >= 2 && t.charAt(0) == '"' ) {
                    t = t.substring(1 );
                    plusFlag = true;
                    continue;
                }

                if (t.length() <= 0) break loop;

                if (plusFlag)
                    t = "+" + t;

                terms.add(t);
                break;
            }
        }

        String[] array = new String[terms.size()];
        return terms.toArray( array );
    }

    /**
     * Returns null unless the text holds at least two words, so a single word and an empty text
     * are treated alike.
     */
    static String[] splitWords(String text){

        Matcher matcher = wordPattern.matcher(text);
        ArrayList<String> words = null;

        while(matcher.find()){
            if( words == null ) words = new ArrayList<>();
            words.add( matcher.group() );
        }

        if( words != null && words.size() > 1 ){

            String[] array = new String[words.size()];
            return words.toArray( array );
        }

        return null;
    }

    private static void removeVariantLink(int key, int remove){

        if( variantMap.get(key) == null ) return;

        // i is an Integer, so remove(i) removes that value rather than the element at an index.
        // Returning at once avoids continuing to iterate a list that was just modified.
        for( Integer i : variantMap.get(key )) {

            if (i == remove ) {
                variantMap.get(key).remove(i);
                return;
            }
        }
    }

    /**
     * The result holds only generated spellings: the input terms are not copied into it, and a
     * term without linked characters adds nothing.
     */
    public static String[] expandAllVariants( String[] terms ){

        var list = new ArrayList<String>();
        ensureVariants();

        expandVariants( terms, list );
        return list.toArray(  new String[list.size()] );
    }

    private static void ensureVariants(){

        // The map is filled only while it is empty, so later calls return at once.
        if( variantMap.size() > 0 ) return;

        // groups of interchangeable letters, linked in every order
        registerVariantGroup(4608, 4624, 4736, 4792);

        // Registering a pair in both orders appends its links twice, so these lists carry repeated
        // entries.
        registerVariantGroup(4608, 4792);
        registerVariantGroup(4624, 4792);
        registerVariantGroup(4736, 4792);
        registerVariantGroup(4792, 4608);
        registerVariantGroup(4792, 4624);
        registerVariantGroup(4792, 4736);

        registerVariantGroup(4656, 4640);

        registerVariantGroup(4768, 4816);

        registerVariantGroup(4928, 4920, 4896);

        registerVariantGroup(4672, 4688);

        // single interchangeable letters
        addVariantLink( 4682, 4673);

        // Linking six values at once gives each of them five links.
        addVariantLink( 4608, 4611, 4624, 4627, 4736, 4739 );

        addVariantLink( 4880, 4878);
        addVariantLink( 4784, 4782);

        addVariantLink( 4873, 4885);

        addVariantLink( 4840, 4844);
        addVariantLink( 4842, 4845 );

        addVariantLink( 4768, 4816, 4771, 4819 );
        addVariantLink( 4680, 4678);

        addVariantLink( 4809, 4813 );

        addVariantLink( 4789, 4777 );

        addVariantLink( 4609, 4625, 4793, 4805 );
        addVariantLink( 4615, 4631, 4747, 4803 );
    }

    public static String stripExactMarker( String term ) {

        // Only one leading '+' is removed.
        if( term.length() >= 1 && term.charAt(0) == '+' )
            term = term.substring(1);

        return term;
    }

    private static void expandVariants(String[] terms, List<String> variants) {

        if (terms == null) return;
        if (variants == null) return;

        final var excluded = new ArrayList<Integer>();
        final var batch = new ArrayList<String>();

        for (int i = 0; i < terms.length; ++i) {

            var term = terms[i];
            excluded.clear();
            // variants of the earlier terms end here and are left as they are
            final int first = variants.size();

            var partial = term;

            for (int pos = 0; pos < term.length(); ++pos) {

                var key = (int) term.charAt(pos);
                // replace() swaps every occurrence of a character, so each character is expanded
                // only at its first position, and later occurrences are skipped via excluded.
                if (excluded.contains(key))
                    continue;

                var linkList = variantMap.get(key);

                if (linkList != null) {

                    for (int link : linkList) {

                        // New spellings collect in batch and are appended after each position,
                        // because adding to variants while iterating its subList would throw
                        // ConcurrentModificationException. Example: with a linked to x and b to y,
                        // the term ab gives xb twice after position 0, then xy three times and ay
                        // after position 1. Repeats are kept.
                        if (variants.size() > 0) {

                            for (var v : variants.subList(first, variants.size())) {    // every variant of this term so far

                                if (v.length() > pos) {

                                    partial = v.replace(v.charAt(pos), (char) link);
                                    batch.add(partial);
                                }
                            }
                        }

                        if (partial.length() > pos) {

                            partial = partial.replace(partial.charAt(pos), (char) link);
                            batch.add(partial);
                        }

                        // always add the current term with this variant applied
                        var newTerm = term.replace((char) key, (char) link);
                        batch.add(newTerm);
                    }

                    excluded.add(key);
                }

                // add the new variants to the result
                variants.addAll(batch);
                batch.clear();
            }
        }
    }

    public static boolean isExactTerm( String term ){

        return term.length() >= 1 && term.charAt(0) == '+';
    }

    /**
     * Exact terms match as a whole word between \b boundaries, and other terms as a plain
     * substring; Pattern.quote keeps characters such as '.' literal. Each matcher starts on an
     * empty string, so callers must reset it with real input before matching.
     */
    public static Matcher[] buildMatchers( String[] _terms ){

        var m = new Matcher[ _terms.length ];

        for( int i = 0; i < _terms.length; ++i ){

            var t = _terms[i];

            if( isExactTerm( t ) ){
                var pat = "\\b" + Pattern.quote(stripExactMarker(t)) + "\\b";
                m[i] = Pattern.compile(pat, Pattern.CASE_INSENSITIVE).matcher("");
            }
            else
                m[i] = Pattern.compile(Pattern.quote(t), Pattern.CASE_INSENSITIVE).matcher("");
        }

        return m;
    }

    // letter used in the last order of a group; 0 where there is none
    public static char mapEthiopicChar(char letter) {

        int codepoint;

        switch (letter) {

            case '\u1200':
            case '\u1280':
                codepoint = 4747;
                break;

            case '\u1240':
                codepoint = 4683;
                break;

            case '\u1250':
                codepoint = 4699;
                break;

            case '\u12a8':
                codepoint = 4787;
                break;

            case '\u12b8':
                codepoint = 4803;
                break;

            case '\u1308':
                codepoint = 4883;
                break;

            case '\u1340':
                codepoint = 4927;
                break;

            case '\u12c8':
            case '\u12d0':
            case '\u12e8':
                codepoint = 0;
                break;

            // Any other letter maps seven code points on, for example 4640 to 4647, which is the
            // value registerVariantGroup links at its seventh step.
            default:
                codepoint = letter + 7;
        }

        return (char) codepoint;
    }

}
