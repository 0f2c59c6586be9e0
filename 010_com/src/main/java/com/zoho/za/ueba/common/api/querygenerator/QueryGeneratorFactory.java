/*
 * Hands out one shared factory and, on first request, one query generator picked from the
 * configured database name; both lazy checks lock on the class, so concurrent callers see the same
 * objects.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

public class QueryGeneratorFactory {

    private static QueryGeneratorFactory instance = null;
    private QueryGenerator queryGenerator = null;

    private QueryGeneratorFactory() {

    }

    public static QueryGeneratorFactory getInstance() {
        synchronized (QueryGeneratorFactory.class) {
            if (instance == null) {
                instance = new QueryGeneratorFactory();
            }
        }
        return instance;
    }

    public QueryGenerator getQueryGenerator() {
        synchronized (QueryGeneratorFactory.class) {
            if (queryGenerator == null) {
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                // Matching ignores case; any name other than postgres or mssql leaves the field
                // null, so null is returned and the setting is read again on the next call.
                if (dbServerName.equalsIgnoreCase("postgres")) {
                    queryGenerator = new PostGreSQLQueryGenerator();
                } else if (dbServerName.equalsIgnoreCase("mssql")) {
                    queryGenerator = new MSSQLQueryGenerator();
                }
            }
            return queryGenerator;
        }
    }
}
