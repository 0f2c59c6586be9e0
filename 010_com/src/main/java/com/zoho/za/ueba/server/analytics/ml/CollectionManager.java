/*
 * Loads a four-level hierarchy into memory: modules, their categories, each category's subcategory
 * groups and each group's subcategories. register() fetches all four tables in one call and
 * descends level by level, with each level picking its rows from the shared DataObject by the
 * parent's id. Every node is linked to its parent and children and indexed by id in one of four
 * maps. Subcategories also receive the base models that DBServerUtil builds for their id. Lookups
 * read only these maps, so they return null until register() has run.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class CollectionManager {

    /**
     * Created lazily on the first getInstance call and then returned to every later caller.
     */
    private static volatile CollectionManager instance = null;

    /**
     * Each map is keyed by the row's parsed id; a repeated id overwrites the earlier entry.
     */
    private Map<Integer, Module> modules;
    private Map<Integer, Category> categories;
    private Map<Integer, SubcategoryGroup> subCategoryGroups;
    private Map<Integer, SubCategory> subCategories;

    public static CollectionManager getInstance() {
        LogWriter.ML.fine("API called: CollectionManager.getInstance()");
        if (instance == null) {
            instance = new CollectionManager();
        }
        return instance;
    }

    private CollectionManager() {
        LogWriter.ML.fine("API called: CollectionManager.CollectionManager()");
        modules = new HashMap<>();
        categories = new HashMap<>();
        subCategoryGroups = new HashMap<>();
        subCategories = new HashMap<>();
    }

    /**
     * Loads every row of the four tables, since no criteria is given. On failure the exception is
     * logged, and the maps keep whatever was registered before it. A second call adds to the
     * existing maps rather than clearing them.
     */
    public void register() {
        LogWriter.ML.info("API called: CollectionManager.register()");
        try {
            DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("ModuleTable", "CategoryTable", "SubCategoryGroup", "SubCategory"), (Criteria) null);
            registerModules(dobj);
            LogWriter.ML.log(Level.INFO, "API called: CollectionManager register() completed, Modules:{0}, Categories:{1}, Groups:{2}, Subcategories:{3}", new Object[]{modules.size(), categories.size(), subCategoryGroups.size(), subCategories.size()});
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Each module is put into modules before its categories are registered, because
     * registerCategories looks it up by id to set each category's parent.
     */
    private void registerModules(DataObject dobj) {
        try {
            Iterator iter = dobj.getRows("ModuleTable");
            while (iter.hasNext()) {
                Row moduleRow = (Row) iter.next();
                // The id is parsed from toString, so any numeric column type yields an Integer
                // key.
                Integer moduleId = Integer.parseInt(moduleRow.get("MODULE_ID").toString());
                Module module = new Module(moduleId, (String) moduleRow.get("NAME"), (Boolean) moduleRow.get("IS_ENABLED"));

                modules.put(moduleId, module);
                module.setPriority((Integer) moduleRow.get("PRIORITY"));
                module.setCategories(registerCategories(moduleId, dobj));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns this module's categories, or an empty list if none match. If an exception stops the
     * loop, the categories already built are returned and stay in the global map.
     */
    private List<Category> registerCategories(Integer moduleId, DataObject dobj) {
        List<Category> categoryList = new ArrayList<Category>();
        try {
            Iterator iter = dobj.getRows("CategoryTable", new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"), moduleId, 0));
            while (iter.hasNext()) {
                Row categoryRow = (Row) iter.next();
                Integer categoryId = Integer.parseInt(categoryRow.get("CATEGORY_ID").toString());
                Category category = new Category(categoryId, (String) categoryRow.get("CATEGORY"));

                // The category must be in the map before registerSubcategoryGroups runs, because
                // that method sets each group's parent through categories.get.
                categories.put(categoryId, category);
                categoryList.add(category);
                category.setReportVisible((Boolean) categoryRow.get("REPORT_VISIBLE"));
                category.setPriority((Integer) categoryRow.get("PRIORITY"));
                category.setModule(modules.get(moduleId));
                category.setSubcategoryGroups(registerSubcategoryGroups(categoryId, dobj));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryList;
    }

    /**
     * Follows the same pattern one level down, returning the groups built before any exception.
     */
    private List<SubcategoryGroup> registerSubcategoryGroups(Integer categoryId, DataObject dobj) {
        List<SubcategoryGroup> subcategoryGroupList = new ArrayList<SubcategoryGroup>();
        try {
            Iterator iter = dobj.getRows("SubCategoryGroup", new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0));
            while (iter.hasNext()) {
                Row groupRow = (Row) iter.next();
                Integer groupId = Integer.parseInt(groupRow.get("GROUP_ID").toString());
                SubcategoryGroup group = new SubcategoryGroup(groupId, (String) groupRow.get("GROUP_NAME"));

                // The group is registered before its subcategories for the same reason:
                // registerSubcategory reads it back by id to set their parent.
                subCategoryGroups.put(groupId, group);
                subcategoryGroupList.add(group);
                group.setCategory(categories.get(categoryId));
                group.setSubCategories(registerSubcategory(groupId, dobj));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subcategoryGroupList;
    }

    /**
     * Leaf level: each subcategory gets its group as parent and the base models built for its id.
     */
    private List<SubCategory> registerSubcategory(Integer groupId, DataObject dobj) {
        List<SubCategory> subCategoryList = new ArrayList<SubCategory>();
        try {
            Iterator iter = dobj.getRows("SubCategory", new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0));
            while (iter.hasNext()) {
                Row subcategoryRow = (Row) iter.next();
                Integer subCategoryId = Integer.parseInt(subcategoryRow.get("SUB_CATEGORY_ID").toString());
                // A null PRODUCT_ID or id makes toString throw, which ends this group's loop and
                // leaves the remaining rows unregistered.
                SubCategory subCategory = new SubCategory(subCategoryId, (String) subcategoryRow.get("SUB_CATEGORY"), Integer.parseInt(subcategoryRow.get("PRODUCT_ID").toString()));

                subCategories.put(subCategoryId, subCategory);
                subCategoryList.add(subCategory);
                subCategory.setSubcategoryGroup(subCategoryGroups.get(groupId));
                List<UEBAModelObject> uebaModelObjects = DBServerUtil.buildBaseModels(subCategoryId);
                if (!uebaModelObjects.isEmpty()) {
                    uebaModelObjects.forEach(subCategory::addBaseModel);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryList;
    }

    /**
     * Returns the live map itself, so callers see later registrations and any change they make
     * alters the registry.
     */
    public Map<Integer, Module> getModules() {
        return modules;
    }

    public Map<Integer, Category> getCategories() {
        return categories;
    }

    public Map<Integer, SubcategoryGroup> getSubCategoryGroups() {
        return subCategoryGroups;
    }

    public Map<Integer, SubCategory> getSubCategories() {
        return subCategories;
    }

    /**
     * Returns null for an unknown id or before register() has run.
     */
    public Module getModule(Integer moduleId) {
        return modules.get(moduleId);
    }

    public Category getCategory(Integer categoryId) {
        return categories.get(categoryId);
    }

    public SubcategoryGroup getSubcategoryGroup(Integer groupId) {
        return subCategoryGroups.get(groupId);
    }

    public SubCategory getSubcategory(Integer subcategoryId) {
        return subCategories.get(subcategoryId);
    }

}
