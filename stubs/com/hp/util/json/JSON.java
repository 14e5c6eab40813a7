/*
 * Stand-in for the controller platform's JSON codec, on Jackson. Each DTO names its root
 * with @JsonRootName and its keys on its fields; a list is held under the root name plus
 * "s", e.g. {"externalServers":[...]}.
 */
package com.hp.util.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSON() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.treeToValue(MAPPER.readTree(json).get(root(type)), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        try {
            List<T> list = new ArrayList<T>();
            for (JsonNode item : MAPPER.readTree(json).get(root(type) + "s")) {
                list.add(MAPPER.treeToValue(item, type));
            }
            return list;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> String toJsonList(List<T> list, Class<T> type, boolean pretty) {
        ObjectNode node = MAPPER.createObjectNode();
        node.set(root(type) + "s", MAPPER.valueToTree(list));
        try {
            return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node)
                    : MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String root(Class<?> type) {
        return type.getAnnotation(JsonRootName.class).value();
    }
}
