/*
 * Carries one stored configuration row: an id, a type string and its JSON content text, read and
 * written through same-named accessor pairs; the no-argument constructor leaves the id null.
 */
package com.hp.mvisor.misc.admin;

import com.hp.api.Id;

/**
 * A stored configuration entry: its type and its JSON content.
 */
public class ConfigDTO {
    private Id<ConfigDTO, Long> id;
    private String type;
    private String content;

    public ConfigDTO() {
    }

    public ConfigDTO(Id<ConfigDTO, Long> id) {
        this.id = id;
    }

    public Id<ConfigDTO, Long> getId() {
        return id;
    }

    public String type() {
        return type;
    }

    public void type(String type) {
        this.type = type;
    }

    public String content() {
        return content;
    }

    public void content(String content) {
        this.content = content;
    }
}
