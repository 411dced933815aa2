package com.dorlera.security.permission;

import java.util.Objects;

/**
 * A permission known by its name; permissions of the same name are equal.
 */
public class NamedPermission {

    private final String name;

    public NamedPermission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedPermission && Objects.equals(name, ((NamedPermission) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
