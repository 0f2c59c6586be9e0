/*
 * Names a group of subcategories by id and name and links it back to its parent Category. The
 * constructor leaves the category null and the subcategory list empty until the setters fill them.
 */
package com.zoho.za.ueba.server.analytics.ml;

import java.util.ArrayList;
import java.util.List;

public class SubcategoryGroup {

    private Integer groupId;
    private String groupName;
    private Category category;
    private List<SubCategory> subCategories = new ArrayList<>();

    public SubcategoryGroup(Integer groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this group's subcategories.
     */
    public List<SubCategory> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(List<SubCategory> subCategories) {
        this.subCategories = subCategories;
    }
}
