// Stand-in for the maker's persistence framework (UniqueValueGeneration): no registry serves it.
package com.adventnet.db.persistence.metadata;

/** Marks a column whose values the database generates (an identity column). */
public class UniqueValueGeneration {
    private String generatorName;
    private String nameColumn;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }
}
