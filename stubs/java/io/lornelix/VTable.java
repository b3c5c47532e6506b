// Stand-in for the host engine's VTable: only the members the driver calls.
package io.lornelix;

public class VTable {

    private final Schema schema;
    private final String name;

    public VTable(Schema schema, String name) {
        this.schema = schema;
        this.name = name;
        schema.getTables().add(this);
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }
}
