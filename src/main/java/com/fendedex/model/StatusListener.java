package com.fendedex.model;

/**
 * Callbacks for open, close and failure, each with an int status.
 */
abstract interface StatusListener
{
  public abstract void onOpened(int status);
  
  public abstract void onClosed(int status);
  
  public abstract void onFailed(int status);
}
