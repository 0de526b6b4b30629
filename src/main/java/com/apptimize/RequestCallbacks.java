package com.apptimize;

import org.java_websocket.WebSocket;

class RequestCallbacks implements ConnectionListener {

  final SocketConnection machine;

  RequestCallbacks(SocketConnection m) {
    this.machine = m;
  }

  @Override public void onOpen(WebSocket socket) {
    machine.handleOpen(this, socket);
  }

  @Override
  public void onTextMessage(String message) {
    machine.handleTextMessage(this, message);
  }

  @Override
  public void onBinaryMessage(byte[] data) {
    machine.handleBinaryMessage(this, data);
  }

  @Override
  public void onClose(int code, String reason) {
    machine.handleClose(this, reason);
  }

  @Override
  public void onError(Exception e) {
    machine.handleError(e);
    machine.handleFailure(this);
  }
}
