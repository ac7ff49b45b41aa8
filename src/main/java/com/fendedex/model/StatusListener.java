/*
 * Listener told of open, close or failure, each with an integer status.
 */
package com.fendedex.model;

interface StatusListener
{
  void onOpened(int status);
  
  void onClosed(int status);
  
  void onFailed(int status);
}
