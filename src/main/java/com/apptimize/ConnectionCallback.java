/*
 * Listener for an HTTP request's start, connection, typed response and finish.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface ConnectionCallback<T>
{
	void onStart();

	void onConnected(HttpURLConnection connection);

	void onResponse(T response, HttpURLConnection connection);

	void onFinish();
}
