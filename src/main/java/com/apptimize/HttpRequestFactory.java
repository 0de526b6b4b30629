/*
 * Contract for sending a payload with header pairs to a URI and returning its RequestResult.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface HttpRequestFactory
{
    RequestResult sendRequest( final URI uri, final RequestPayload payload, final List<Pair<String, String>> headers );
}
