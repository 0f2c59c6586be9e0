/*
 * Holds one analytics category: an id and name fixed at construction, plus a priority, report
 * visibility, module and the list of its subcategory groups, all set afterwards.
 */
package com.zoho.za.ueba.server.analytics.ml;

import java.util.ArrayList;
import java.util.List;

public class Category {

    private Integer categoryId;
    private String categoryName;
    private Integer priority;
    private boolean reportVisible;
    private Module module;
    /**
     * Starts as an empty list, and the getter returns this same list, so callers can add groups to
     * it directly.
     */
    private List<SubcategoryGroup> subcategoryGroups = new ArrayList<>();

    public Category(Integer categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public boolean getReportVisible() {
        return reportVisible;
    }

    public void setReportVisible(Boolean reportVisible) {
        // A null argument counts as not visible, so the field always holds a definite value.
        this.reportVisible = Boolean.TRUE.equals(reportVisible);
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public List<SubcategoryGroup> getSubcategoryGroups() {
        return subcategoryGroups;
    }

    public void setSubcategoryGroups(List<SubcategoryGroup> subcategoryGroups) {
        this.subcategoryGroups = subcategoryGroups;
    }
}
