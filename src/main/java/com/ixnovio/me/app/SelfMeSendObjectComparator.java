/*
 * Gives share targets a sort order, comparing use counts before positions.
 */
package com.ixnovio.me.app;

import com.ixnovio.me.app.ormlite.SelfMeSendObject;

import java.util.Comparator;

/**
 * Orders share targets by NumberOfUses, most used first, then by Position ascending.
 */
class SelfMeSendObjectComparator implements Comparator<SelfMeSendObject> {
    @Override
    public int compare(SelfMeSendObject lhs, SelfMeSendObject rhs) {
        int retVal = 0;

        // A higher use count sorts earlier: lhs with 5 uses against rhs with 2 gives -1. Only
        // equal counts reach the Position tests, and equal counts and positions give 0.
        if (lhs.NumberOfUses > rhs.NumberOfUses)
            retVal = -1;
        else if (lhs.NumberOfUses < rhs.NumberOfUses)
            retVal = 1;
        else if (lhs.Position < rhs.Position)
            retVal = -1;
        else if (lhs.Position > rhs.Position)
            retVal = 1;

        return retVal;
    }
}
