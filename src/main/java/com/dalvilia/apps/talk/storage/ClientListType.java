/*
 * Gson type token for List<Client>, letting syncClients parse a JSON array into typed clients
 * despite generic erasure.
 */
package com.dalvilia.apps.talk.storage;

import com.google.gson.reflect.TypeToken;
import com.dalvilia.apps.talk.domain.Client;

import java.util.List;

final class ClientListType extends TypeToken<List<Client>> {
  final TalkRepository outer;

  ClientListType(TalkRepository outer) {
    this.outer = outer;
  }
}
