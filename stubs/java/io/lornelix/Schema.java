// Stand-in for the host engine's Schema: only the members the driver calls.
package io.lornelix;

import java.util.ArrayList;
import java.util.List;

public class Schema {

    private final String name;
    private final List<VTable> tables = new ArrayList<>();

    public Schema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<VTable> getTables() {
        return tables;
    }
}
