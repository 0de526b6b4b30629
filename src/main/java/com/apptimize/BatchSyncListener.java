/*
 * Checks that every URL a model refers to is already downloaded before telling the refresher the
 * model is ready. validate maps the enrollment phase to a required fetch and the exposure phase to
 * an optional one, and processRequest does the work: it pulls URLs from a MetadataModel, passes
 * them to StringSetDownloader.retainStringSets, works out which are absent from the downloader's
 * cache, and submits one download task per absent URL. All tasks from one call share a pending
 * counter, the refresher and the mode through their CountdownFetchCallback.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class BatchSyncListener implements Validator
{
    final StringSetDownloader downloader;
    private static final String[] encodedStrings;
    
    private BatchSyncListener( final StringSetDownloader downloader ) {
        super();
        this.downloader = downloader;
    }
    
    @Override
    public void validate( final ValidationType phase, final BaseModel baseModel, final EvaluationScope scope, final Refresher refresher ) {
        // Phases other than ENROLLMENT and EXPOSURE fall through both checks, so the refresher is
        // never called for them.
        if ( phase == ValidationType.ENROLLMENT ) {
            this.processRequest( baseModel, scope, refresher, FetchMode.REQUIRED );
            if ( Flags.breakFlag == 0 ) {
                return;
            }
        }
        if ( phase == ValidationType.EXPOSURE ) {
            this.processRequest( baseModel, scope, refresher, FetchMode.OPTIONAL );
        }
    }
    
    /**
     * Wraps the URL and its callback in a UrlDownloadTask that also holds this listener, and hands
     * it to the downloader's executor rather than fetching here.
     */
    private void submitTask( final String url, final FetchCallback fetchCallback ) {
        this.downloader.executor.submit( new UrlDownloadTask( this, url, fetchCallback ) );
    }
    
    private void processRequest( final BaseModel baseModel, final EvaluationScope scope, final Refresher refresher, final FetchMode mode ) {
        final int k = Flags.breakFlag;
        if ( baseModel instanceof MetadataModel ) {
            Set<String> urls;
            try {
                // If the model's URLs cannot be parsed, the mode decides the outcome: optional
                // fetches still report success, while required ones report failure.
                urls = StringSetDownloader.extractUrls( (MetadataModel)baseModel, scope );
            }
            catch ( ParseException parseException ) {
                if ( mode == FetchMode.OPTIONAL ) {
                    ApptimizeLog.warning( StringSetDownloader.tag, BatchSyncListener.encodedStrings[0], parseException );
                    refresher.onSuccess();
                }
                else {
                    ApptimizeLog.warning( StringSetDownloader.tag, BatchSyncListener.encodedStrings[1], parseException );
                    refresher.onFailure();
                }
                return;
            }
            // URLs are extracted from the model before the downloader's cache is compared against
            // them.
            StringSetDownloader.retainStringSets( this.downloader, urls );
            // The copy leaves urls untouched when cached keys are removed; for example, urls
            // {a,b,c} with cache keys {b} leave missing as {a,c}.
            final Set<String> missing = new HashSet<String>( urls );
            missing.removeAll( this.downloader.cache.keySet() );
            // When everything is cached, success is reported at once and no download is submitted.
            if ( missing.isEmpty() ) {
                refresher.onSuccess();
                if ( k == 0 ) {
                    return;
                }
            }
            // each callback counts down the shared counter of pending downloads
            final AtomicInteger pending = new AtomicInteger( missing.size() );
            for ( final String url : missing ) {
                this.submitTask( url, new CountdownFetchCallback( this, pending, refresher, mode ) );
                if ( k != 0 ) {
                    break;
                }
            }
        }
        else {
            // Models that are not MetadataModel need no downloads and succeed immediately.
            refresher.onSuccess();
        }
    }
    
    BatchSyncListener( final StringSetDownloader downloader, final AccessTag access ) {
        this( downloader );
    }
    
    static {
        // Entry 0 is the warning for an optional parse failure and entry 1 the warning for a
        // required one.
        final String[] strings = { "", "" };
        // each entry is XOR-decoded with a repeating five-value key
        for ( int index = 0; index < strings.length; index++ ) {
            final char[] chars = strings[index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch ( i % 5 ) {
                    case 0: key = 56; break;
                    case 1: key = 37; break;
                    case 2: key = 46; break;
                    case 3: key = 50; break;
                    default: key = 23; break;
                }
                chars[i] = (char)( chars[i] ^ key );
                i++;
            }
            strings[index] = new String( chars ).intern();
        }
        encodedStrings = strings;
    }
}
