/*
 * Builds lists of Bible objects from the database's Bible sources, the Bibles the App instance
 * already holds and, unless suppressed, the preset versions in VersionConfig. loadBibles puts
 * unchosen sources before chosen ones and reuses an already held Bible for Ethiopia-region
 * sources. It then puts held Bibles whose id matches no entry at the very front, and finally
 * appends presets that are neither installed nor held. loadYesComBibles works on its own and
 * returns only chosen, active sources in ascending order. Each newly made entry has an empty list
 * and metadata filled from the source or preset fields, with the fixed "yescom" string.
 */
package com.raltetra.bible.util;

import com.raltetra.bible.App;
import com.raltetra.bible.Bible;
import com.raltetra.bible.BibleMetadata;
import com.raltetra.bible.alert.PlanDatabase;
import com.raltetra.bible.model.BibleSource;
import com.raltetra.bible.model.PresetVersion;
import com.raltetra.bible.model.VersionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a static loadBibles() method which creates an ArrayList of Bibles
 * on demand.
 */

public class BibleListBuilder {

    public static ArrayList<Bible> loadBibles( boolean noPresets ){

        List<BibleSource> bibleSources = App.Companion.getInstance().getDatabase().getSources();
        ArrayList<Bible> bibles = new ArrayList<>();

        // reorder installed bibleSources so that chosen ones come last
        Collections.sort(bibleSources, (a, b) ->
         {
            if( a.isChosen() ) { if(!b.isChosen() ) return 1; }
            else {
                if (b.isChosen() ) return -1;
            }
            return 0; } );

        for( BibleSource source : bibleSources ){

            Bible bible;

            // Ethiopic bibles that are already loaded are reused
            if( source.region != null && source.region.equalsIgnoreCase( "ethiopia" )) {

                // A held Bible with this id takes the place of a fresh entry, and copying its path
                // into the source makes both refer to the same content.
                bible = App.Companion.getInstance().findBible(source.id);
                if (bible != null) {
                    bible.setSource(source);
                    source.path = bible.getPath();
                    bibles.add(bible);
                    continue;
                }
            }

            // create a new Bible instance linked to the BibleSource
            BibleMetadata metadata = new BibleMetadata(source.id, source.name, 1, "", "yescom", "", "", source.description );

            bible = new Bible(source.id, "yescom", new ArrayList<>(), metadata, false);
            bible.setSource(source);
            bibles.add(bible);
        }

        // Loaded bibles that are not in the list yet go first.
        int i = 0;
        // Each insertion lands right after the previous one: held X and Y with sources S1 and S2
        // give X, Y, S1, S2. Ids are compared ignoring case.
        for( Bible bible : App.Companion.getInstance().getBibles() ) {

            boolean found = false;

            for( Bible added : bibles ){

                if( added.getId().equalsIgnoreCase( bible.getId() )){
                    found = true;
                    break;
                }
            }

            if( found ) continue;
            bibles.add( i, bible );
            i++;
        }

        if( noPresets )
            return bibles;

        // Add the preset versions that are not installed yet.
        boolean showUnavailable = App.Companion.getInstance().getPreferences().getBoolean( App.Companion.getShowUnavailableKey(), false);

        // The showUnavailable preference, false when unset, decides whether presets marked
        // unavailable are skipped.
        for( PresetVersion preset : VersionConfig.get().presets ) {

            if( !showUnavailable && preset.unavailable ) continue;

            boolean find_installed = false;

            // A preset counts as installed once any source has the same code. Sources with a null
            // code never match, and the loop stops at the first hit.
            for (BibleSource source : bibleSources ) {

                if(source.code != null && source.code.equals( preset.code ) ){

                    find_installed = true;
                }

                if(find_installed ) break;
            }

            // For Ethiopia-region presets, a Bible the App already holds under the preset's id
            // also counts as installed, mirroring the reuse in the source loop.
            if( !find_installed && preset.region.equalsIgnoreCase( "ethiopia" ) ){

                Bible loaded = App.Companion.getInstance().findBible( preset.id );

                if( loaded != null ){

                    find_installed = true;
                }
            }

            if( find_installed ) continue;

            BibleMetadata metadata = new BibleMetadata(preset.id, preset.name, 1, "", "yescom", "", "", preset.description );

            Bible bible = new Bible(preset.id, "yescom", new ArrayList<>(), metadata, false);
            bible.setPreset( preset );
            bibles.add(bible);
        }

        return bibles;
    }

    public static PlanDatabase getVersionStore(){

        return App.Companion.getInstance().getDatabase();
    }

    /**
     * Unlike loadBibles, this ignores held Bibles and presets and leaves the metadata description
     * empty.
     */
    public static List<Bible> loadYesComBibles() {

        List<BibleSource> bibles = new ArrayList<>();
        List<Bible> available = new ArrayList<>();

        for( BibleSource source : App.Companion.getInstance().getDatabase().getSources() )
        {
            if( source.isChosen() && source.isActive() ){

                bibles.add( source );
            }
        }

        // Sorted ascending by order; sources with equal order keep their database sequence because
        // the sort is stable.
        Collections.sort(bibles, ( a, b ) ->
        {
            return a.order - b.order; } );

        for( BibleSource source : bibles ){

            BibleMetadata metadata = new BibleMetadata(source.id, source.name, 1, "", "yescom", "", "", "" );

            Bible bible = new Bible(source.id, "yescom", new ArrayList<>(), metadata, false);
            bible.setSource( source );
            available.add( bible );
        }

        return available;
    }
}
