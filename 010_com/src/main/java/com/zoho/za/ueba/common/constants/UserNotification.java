/*
 * Defines notification identifiers as an enum whose constants carry fixed int codes, plus an enum
 * of notification kinds.
 */
package com.zoho.za.ueba.common.constants;

public class UserNotification
{

    /**
     * Codes fall into groups: 0 for None, 100 to 112, 501, 701 to 702 and 801; each code is
     * distinct.
     */
    public static enum UserNotificationID {
        None(0),
        trialExpire(100), upgradeObjectCt(101), freeUpgradeObjectCt(102), trialAboutToExpire(103), subscribeExpireWarn(104), perpetualExpireWarn(105),
        trialFirst5Days(106), registerForTrial(107), extendedTrial(108), trialRegisterToExtend(109), countExceedDisabledObjects(110), countExceedChangeOu(111), countExceedChangeAny(112),
        licDowngrade(501), licApplyFailed(701), licDowngradeFailed(702), licApplySuccess(801);

        UserNotificationID(int id)
        {
            this.id = id;
        }

        /**
         * Public and final, so callers may read id directly; getID returns the same value.
         */
        public final  int id;

        public int getID()
        {
            return id;
        }
    }

    public static enum UserNotificationType {notifyAlways, notifyOnce, notifyDisappear, notifyOther}
}
