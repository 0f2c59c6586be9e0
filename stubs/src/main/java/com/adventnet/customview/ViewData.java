// Stand-in for the maker's persistence framework (ViewData): no registry serves it.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

/** The result of a {@link CustomViewRequest}. */
public class ViewData {
    private final CVTableModel model;

    public ViewData(CVTableModel model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
