/*
 * Enumerates migration steps and states, each holding an int id and the same number as a Long in
 * value; getIntValue maps a Long back to an id.
 */
package com.zoho.za.ueba.startup.patch;

public enum MigrationConstants {
    DataMigration(0),
    processI8NTableColumnsConfiguration(1),
    processADAPRunStatus(2),
    processADAPDevicesHostType(3),
    processDomainSchedules(4),
    processDomainScheduleClass(5),
    processUniqueEntitiesTable(6),
    processESJavaOPTS(7),
    processTranslationKeys(8),
    processGroupAndMembersSync(9),
    processDuplicateHost(11),
    processADSProductSetting(12),
    Start(0),
    Finish(1);
    public Long value;
    public int id;
    MigrationConstants(int id) {
        this.id=id;
        value=Long.valueOf(id);
    }
    /**
     * Since value always equals id, a match returns the input number itself. Ids repeat (0 for
     * DataMigration and Start, 1 for Finish and processI8NTableColumnsConfiguration), so the first
     * match wins. An absent number such as 10 gives -1.
     */
    public static int getIntValue(Long maskValue)
    {
        MigrationConstants migrationConstants [] = MigrationConstants.values();
        for (Integer i =0; i < migrationConstants.length; i++)
        {
            if (migrationConstants[i].value.longValue() == maskValue.longValue())
            {
                return migrationConstants[i].id;
            }
        }
        return -1;
    }
}
