/*
 * Orders contacts by totalFollowers from highest to lowest, treating equal counts as equal, so a
 * sort with it puts the most-followed contacts first.
 */
package com.ixnovio.me.app;

import com.ixnovio.me.app.common.ContactObject;

import java.util.Comparator;

class GlobalListComparator implements Comparator<ContactObject> {
    @Override
    public int compare(ContactObject lhs, ContactObject rhs) {
        int retVal = 0;

        if (lhs.totalFollowers == rhs.totalFollowers)
            retVal = 0;
        else if (lhs.totalFollowers > rhs.totalFollowers)
            retVal = -1;
        else
            retVal = 1;

        return retVal;
    }
}
