/*
 * Holds one subcategory's identity (ID, name, product ID and group) and a map of its base models
 * keyed by base model ID, built from database rows through DBServerUtil. Callers bracket work on
 * it with lockCheck and lockRelease, which wrap one ReentrantLock, so each lockCheck must be
 * matched by a lockRelease from the same thread. Equality and hashing use only the subcategory ID.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class SubCategory {

    private Integer subCategoryID;
    private String subCategoryName;
    private SubcategoryGroup subcategoryGroup;
    private Integer productID;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * A plain HashMap keyed by base model ID; getBaseModelMap hands out this same map, so callers
     * read and iterate it directly.
     */
    private final Map<Long, UEBAModelObject> baseModelMap = new HashMap<>();


    public SubCategory(Integer subCategoryID, String subCategoryName, Integer productID) {
        LogWriter.ML.fine("SubCategory created for id : " + subCategoryID);
        this.subCategoryID = subCategoryID;
        this.subCategoryName = subCategoryName;
        this.productID = productID;
    }

    /**
     * The first model stored for an ID is kept; a later model with the same base model ID is
     * dropped and only logged.
     */
    void addBaseModel(UEBAModelObject uebaModelObject) {
        if(!this.baseModelMap.containsKey(uebaModelObject.getBaseModelID())) {
            this.baseModelMap.put(uebaModelObject.getBaseModelID(), uebaModelObject);
        } else {
            LogWriter.ML.fine("Base model already present");
        }
    }

    /**
     * Loads the base model row, builds the model object for this subcategory's ID, then stores it
     * through the overload above, so a duplicate ID is ignored.
     */
    public void addBaseModel(int baseModelID) {
        Row baseModelRow = DBServerUtil.getBaseModelRow(baseModelID);
        UEBAModelObject uebaModelObject = DBServerUtil.buildBaseModel(subCategoryID, baseModelRow);
        addBaseModel(uebaModelObject);
    }

    public Map<Long, UEBAModelObject> getBaseModelMap() {
        return this.baseModelMap;
    }

    public Integer getSubCategoryID() {
        return subCategoryID;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public SubcategoryGroup getSubcategoryGroup() {
        return subcategoryGroup;
    }

    public void setSubcategoryGroup(SubcategoryGroup subcategoryGroup) {
        this.subcategoryGroup = subcategoryGroup;
    }

    public Integer getProductID() {
        return productID;
    }

    /**
     * Blocks until the lock is free and always returns true; the lock is reentrant, so one thread
     * may take it again but must release once per call.
     */
    public boolean lockCheck() {
        LogWriter.ML.info("inside lock");
        lock.lock();
        LogWriter.ML.info("outside lock");
        return true;
    }

    /**
     * ReentrantLock throws IllegalMonitorStateException if the calling thread does not hold the
     * lock.
     */
    public void lockRelease() {
        lock.unlock();
    }

    /**
     * Two subcategories are equal when their IDs match, whatever their names, groups or models.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubCategory that = (SubCategory) o;
        return subCategoryID.equals(that.subCategoryID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subCategoryID);
    }
}
