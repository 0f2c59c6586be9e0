/*
 * Holds a module's id, name, enabled flag and priority together with its categories. The
 * constructor sets only the first three, so priority stays null until setPriority is called.
 */
package com.zoho.za.ueba.server.analytics.ml;

import java.util.ArrayList;
import java.util.List;

public class Module {

    private Integer moduleId;
    private String name;
    private Boolean isEnabled;
    private Integer priority;
    /**
     * Starts empty rather than null. getCategories returns this same list, so a caller that adds
     * to it changes the module's own categories.
     */
    private List<Category> categories = new ArrayList<>();

    public Module(Integer moduleId, String name, Boolean isEnabled) {
        this.moduleId = moduleId;
        this.name = name;
        this.isEnabled = isEnabled;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
