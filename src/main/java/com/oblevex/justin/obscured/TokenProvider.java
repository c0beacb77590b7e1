/*
 * Supplies a token synchronously or as a Task, and registers member-less listeners.
 */
package com.oblevex.justin.obscured;

public interface TokenProvider {

  interface TokenListener {
  }

  void register(TokenListener listener);

  String getToken();

  Task<String> getTokenAsync();
}
