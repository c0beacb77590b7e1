/*
 * Turns ValueEntity records (by type code) and plain Java values (by runtime class) into JsonValue
 * trees. Both methods recurse into nested lists or maps, and unsupported types raise
 * IllegalArgumentException.
 */
package com.oblevex.justin.obscured;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EntityConverter {

  public static JsonValue convertEntity(ValueEntity entity) {
    if (entity == null) {
      return JsonValue.NULL;
    }

    // type codes: 2 = string, 3 = number, 4 = boolean, 5 = list
    switch(entity.getType() - 1) {
      // The switch subtracts one, so case 1 handles type code 2 (string); codes outside 2 to 5
      // reach the exception below.
      case 1:
        // A string entity without a value becomes UNDEFINED, whereas missing numbers and booleans
        // become wrapped nulls.
        return entity.hasStringValue() ? new JsonString(entity.getStringValue()) : JsonValue.UNDEFINED;
      case 2:
        return entity.hasNumberValue() ? new JsonNumber(entity.getNumberValue()) : new JsonNumber(null);
      case 3:
        return entity.hasBooleanValue() ? new JsonBoolean(entity.getBooleanValue()) : new JsonBoolean(null);
      case 4:
        List items = entity.getItems();
        List<JsonValue> jsonItems = new ArrayList<JsonValue>();
        for(ValueEntity item: (List<ValueEntity>) items) {
          jsonItems.add(convertEntity(item));
        }
        String name = entity.getName();

        return new JsonTagged(name, jsonItems);
    }

    throw new IllegalArgumentException("Unknown type found. Cannot convert entity");
  }

  public static JsonValue convertObject(Object value) {
    if (value == null) {
      // Null gives NULL_OBJECT here, unlike convertEntity, which returns NULL.
      return JsonValue.NULL_OBJECT;
    }

    if (value instanceof String) {
      return new JsonString((String) value);
    } else if (value instanceof Double) {
      return new JsonNumber((Double) value);
    } else if (value instanceof Long) {
      return new JsonNumber(((Long) value).doubleValue());
    } else if (value instanceof Integer) {
      return new JsonNumber(((Integer) value).doubleValue());
    } else if (value instanceof Boolean) {
      return new JsonBoolean((Boolean) value);
    } else if (value instanceof Map) {
      JsonObject object = new JsonObject();
      Map map = (Map) value;
      for(Object entityKey: map.keySet()) {
        Object entityValue = map.get(entityKey);
        JsonValue jsonValue = convertObject(entityValue);
        // Entries with a null key are dropped after their value is converted; non-string keys use
        // toString.
        if (entityKey != null) {
          String key = entityKey instanceof String ? (String) entityKey: entityKey.toString();
          object.put(key, jsonValue);
        }
      }
      return object;
    } else if (value instanceof List) {
      //array
      JsonArray array = new JsonArray();
      for(Object item: (List) value) {
        JsonValue jsonValue = convertObject(item);
        // Inserting at the current size appends, keeping list order.
        array.insert(array.size(), jsonValue);
      }
      return array;
    }

    throw new IllegalArgumentException("Invalid value type");
  }
}
