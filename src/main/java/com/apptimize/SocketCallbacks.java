/*
 * Forwards each socket event to the SocketConnection, passing itself so the connection can ignore
 * events from a socket it has already replaced.
 */
package com.apptimize;

import org.java_websocket.WebSocket;

class SocketCallbacks implements ConnectionListener {

  final SocketConnection connection;

  SocketCallbacks(SocketConnection connection) {
    this.connection = connection;
  }

  @Override public void onOpen(WebSocket socket) {
    connection.handleOpen(this, socket);
  }

  @Override
  public void onTextMessage(String message) {
    connection.handleTextMessage(this, message);
  }

  @Override
  public void onBinaryMessage(byte[] data) {
    connection.handleBinaryMessage(this, data);
  }

  @Override
  public void onClose(int code, String reason) {
    connection.handleClose(this, reason);
  }

  @Override
  public void onError(Exception e) {
    // An error is logged and then handled as a close. If onClose also arrives for the same socket,
    // the connection finds socket already null and ignores it.
    connection.handleError(e);
    connection.handleFailure(this);
  }
}
