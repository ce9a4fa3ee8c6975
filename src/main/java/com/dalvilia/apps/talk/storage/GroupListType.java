/*
 * Gson type token for List<Group>, letting syncGroups parse a JSON array into typed groups despite
 * generic erasure.
 */
package com.dalvilia.apps.talk.storage;

import com.google.gson.reflect.TypeToken;
import com.dalvilia.apps.talk.domain.Group;

import java.util.List;

final class GroupListType extends TypeToken<List<Group>> {
  final TalkRepository outer;

  GroupListType(TalkRepository outer) {
    this.outer = outer;
  }
}
