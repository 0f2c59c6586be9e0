// Stand-in for the maker's persistence framework (ForeignKeyDefinition): no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A foreign key: slave (referencing) table columns to master (referenced) table columns. */
public class ForeignKeyDefinition implements Cloneable {
    private String name;
    private String masterTableName;
    private String slaveTableName;
    private List<String> slaveColumns = new ArrayList<>();
    private List<String> masterColumns = new ArrayList<>();
    private boolean cascade;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    /** Referencing columns, in the slave table. */
    public List<String> getSlaveColumns() {
        return slaveColumns;
    }

    /** Referenced columns, in the master table. */
    public List<String> getMasterColumns() {
        return masterColumns;
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    @Override
    public Object clone() {
        try {
            ForeignKeyDefinition copy = (ForeignKeyDefinition) super.clone();
            copy.slaveColumns = new ArrayList<>(slaveColumns);
            copy.masterColumns = new ArrayList<>(masterColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
