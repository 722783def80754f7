/*
 * Checks ContactObject.IsGreaterType as a strict order: none below noshare below update below
 * profile. A ContactObject built without a type ranks as none, and equal types are never greater.
 */
package com.ixnovio.me.app.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The contact type ranking DatabaseManager.SaveContactData keeps the greater of.
 */
public class ContactObjectTest {
	@Test
	public void TypesRankNoneNoshareUpdateProfileAndAMissingTypeAsNone() {
		ContactObject noshare = new ContactObject(Constants.ContactTypeEnum.noshare);
		ContactObject update = new ContactObject(Constants.ContactTypeEnum.update);
		ContactObject profile = new ContactObject(Constants.ContactTypeEnum.profile);
		assertTrue(update.IsGreaterType(noshare));
		assertTrue(profile.IsGreaterType(update));
		assertFalse(noshare.IsGreaterType(update));
		assertFalse(update.IsGreaterType(new ContactObject(Constants.ContactTypeEnum.update)));
		// A missing type counts as none, so noshare outranks it while none does not.
		assertTrue(noshare.IsGreaterType(new ContactObject()));
		assertFalse(new ContactObject(Constants.ContactTypeEnum.none).IsGreaterType(new ContactObject()));
	}
}
