/*
 * Wraps a string-keyed map, copied on construction, with readers for single string fields and a
 * view that turns every value into a string.
 */
package net.ixrelia.saymon.agent.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.oval.constraint.exclusion.Nullable;

public class JsonMap {

  private final Map<String, Object> data;

  public JsonMap(@Nullable Map<String, ?> data) {
    if (data != null) {
      this.data = new HashMap<>(data);
    } else {
      // A null input yields an immutable empty map, so writes through getData then throw
      // UnsupportedOperationException.
      this.data = Collections.emptyMap();
    }
  }

  public boolean isEmpty() {
    return this.data.isEmpty();
  }

  public Optional<String> getStringField(String name) {
    // Empty when the key is absent or maps to null; a value that is not a String throws
    // ClassCastException.
    return Optional.ofNullable((String) data.get(name));
  }

  public Map<String, String> getStringMap() {
    // Every value goes through toString, so a null value throws NullPointerException.
    return data.keySet().stream()
        .collect(Collectors.toMap(Function.identity(), key -> data.get(key).toString()));
  }

  public Map<String, Object> getData() {
    return data;
  }
}
