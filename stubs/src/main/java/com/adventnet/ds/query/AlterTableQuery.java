// Stand-in for the maker's persistence framework (com.adventnet.ds.query.AlterTableQuery): no registry serves it.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import java.util.List;

/** ALTER TABLE .. ADD COLUMN; carried out by the persistence layer, which also updates its dictionary. */
public interface AlterTableQuery {

    String getTableName();

    void addColumn(ColumnDefinition columnDefinition);

    List<ColumnDefinition> getAddedColumns();
}
