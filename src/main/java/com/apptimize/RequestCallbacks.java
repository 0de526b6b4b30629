package com.apptimize;

class RequestCallbacks implements ConnectionListener {

  final SocketConnection machine;

  RequestCallbacks(SocketConnection m) {
    this.machine = m;
  }

  @Override public void onOpen() {
    machine.handleOpen();
  }

  @Override
  public void onTextMessage(String message) {
    machine.handleTextMessage(message);
  }

  @Override
  public void onBinaryMessage(byte[] data) {
    machine.handleBinaryMessage(data);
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
