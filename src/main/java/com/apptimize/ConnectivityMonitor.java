/*
 * Decides whether the app should act offline by combining a stored flag with a system network
 * check. The constructor loads the flag from PreferenceStore and lets a non-null initialEnabled
 * override it. Every update is forwarded through a MethodBinding taken from the config's bindings
 * and written back to the store. isOffline returns true whenever the flag is set, and otherwise
 * returns the static network check, whose result is shared by all instances and refreshed at most
 * once per 1000 clock units.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityMonitor implements BindTarget
{
    private static final String tag;
    private MethodBinding handler;
    private boolean enabled;
    private final Context context;
    private ConfigHolder config;
    /**
     * Clock reading of the last real check, shared across instances; while it is null, the next
     * call always checks.
     */
    public static Long lastCheckTime;
    /**
     * Result of the last real check, returned unchanged between refreshes.
     */
    private static boolean cachedUnavailable;
    private static final String[] encodedStrings;
    
    public ConnectivityMonitor( final Context context, final Boolean initialEnabled, final ConfigHolder config ) {
        super();
        this.enabled = false;
        // Holding the application context means an Activity passed in is not kept alive by this
        // object.
        this.context = context.getApplicationContext();
        this.config = config;
        try {
            // On NoSuchMethodException the error is logged and construction continues with handler
            // left unset.
            this.handler = new MethodBinder( this ).addMethod( ConnectivityMonitor.encodedStrings[0], ConnectivityMonitor.class.getDeclaredMethod( "", Boolean.TYPE ) ).bind( config.getBindings() );
        }
        catch ( NoSuchMethodException ex ) {
            ApptimizeLog.error( ConnectivityMonitor.tag, ConnectivityMonitor.encodedStrings[2], ex );
        }
        // The stored flag defaults to false when absent; a non-null initialEnabled then replaces
        // it and is persisted through updateEnabled.
        this.enabled = PreferenceStore.getInstance().getBoolean( context, ConnectivityMonitor.encodedStrings[1], false );
        if ( initialEnabled != null ) {
            this.updateEnabled( initialEnabled );
        }
    }
    
    @Override
    public synchronized long getValue() {
        return this.enabled ? 1L : 0L;
    }
    
    @Override
    public void refresh() {
    }
    
    @Override
    public void onPause() {
    }
    
    @Override
    public void onDestroy() {
    }
    
    public synchronized boolean isOffline() {
        // A set flag short-circuits the system check entirely, so the network cache is not
        // touched.
        if ( this.enabled ) {
            ApptimizeLog.info( ConnectivityMonitor.tag, ConnectivityMonitor.encodedStrings[8] );
            return true;
        }
        return isNetworkUnavailable( this.context, this.config.getClock() );
    }
    
    /**
     * Static synchronized locks the class rather than an instance, so every monitor shares one
     * check and one cache.
     */
    public static synchronized boolean isNetworkUnavailable( final Context context, final ApptimizeClock apptimizeClock ) {
        final int controlFlag = Config.controlFlag;
        final long now = apptimizeClock.now();
        // the cached result is reused until 1000 clock units have passed since the last check
        if ( ConnectivityMonitor.lastCheckTime == null || now >= 1000L + ConnectivityMonitor.lastCheckTime ) {
            final String permission = ConnectivityMonitor.encodedStrings[5];
            // Without the permission no query is made and the result is false, meaning the network
            // is not treated as unavailable.
            if ( context.getApplicationContext().checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED ) {
                final NetworkInfo activeNetworkInfo = ( ( ConnectivityManager )context.getSystemService( ConnectivityMonitor.encodedStrings[6] ) ).getActiveNetworkInfo();
                // A missing active network, or one that is neither connected nor connecting,
                // counts as unavailable.
                if ( activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting() ) {
                    ApptimizeLog.info( ConnectivityMonitor.tag, ConnectivityMonitor.encodedStrings[7] );
                    ConnectivityMonitor.cachedUnavailable = true;
                    if ( controlFlag != 0 ) {
                        ConnectivityMonitor.cachedUnavailable = false;
                    }
                }
                else {
                    ConnectivityMonitor.cachedUnavailable = false;
                }
                if ( controlFlag != 0 ) {
                    ConnectivityMonitor.cachedUnavailable = false;
                }
            }
            else {
                ConnectivityMonitor.cachedUnavailable = false;
            }
            // The timestamp is set in every branch, so even a skipped permission check is cached;
            // checks at 0 and 999 share one result, and a call at 1000 runs the check again.
            ConnectivityMonitor.lastCheckTime = now;
        }
        return ConnectivityMonitor.cachedUnavailable;
    }
    
    public synchronized boolean isEnabled() {
        return this.enabled;
    }
    
    private synchronized void setEnabled( final boolean enabled ) {
        this.enabled = enabled;
    }
    
    public synchronized void updateEnabled( final boolean enabled ) {
        // Order matters: the field changes first, then the binding is notified with the new value,
        // then the value is persisted.
        this.setEnabled( enabled );
        this.handler.invoke( ConnectivityMonitor.encodedStrings[4], this.handler.getMode(), new Object[] { enabled } );
        PreferenceStore.getInstance().putBoolean( this.context, ConnectivityMonitor.encodedStrings[3], enabled );
    }
    
    static {
        final String[] strings = { "", "", "", "", "", "", "", "", "" };
        // each entry is XOR-decoded with a repeating five-value key
        for ( int index = 0; index < strings.length; index++ ) {
            final char[] chars = strings[index].toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch ( i % 5 ) {
                    case 0: key = 74; break;
                    case 1: key = 87; break;
                    case 2: key = 114; break;
                    case 3: key = 6; break;
                    default: key = 75; break;
                }
                chars[i] = (char)( chars[i] ^ key );
                i++;
            }
            strings[index] = new String( chars ).intern();
        }
        encodedStrings = strings;
        tag = ConnectivityMonitor.class.getSimpleName();
        // Starting with null forces a real check on the first call.
        ConnectivityMonitor.lastCheckTime = null;
    }
}
