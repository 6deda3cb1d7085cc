/*
 * Builds class, string and numeric search clauses directly from a field, an operator, an operand
 * and a joining word. It checks the operator and item type each maps to, that quotes are stripped
 * from the operand, and that the joining word is read in either case. Combinations a clause kind
 * does not accept must throw SearchClauseException.
 */
package com.jalrevik.android.app.service.net.source.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules by which a content directory search's criteria become clauses (other devices
 * search the phone's media).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchClauseTest {

    @Test
    public void classClauseMapsDerivedFromAndSubclassesToItsItemType() throws Exception {
        // derivedfrom maps to EQUALS, the double quotes around the operand are dropped, and
        // lower-case "and" becomes AND.
        UPnPClassSearchClause clause = new UPnPClassSearchClause("upnp:class", "derivedfrom",
                "\"object.item.audioItem.musicTrack\"", "and");
        assertEquals(SearchClause.OPERATOR.EQUALS, clause.getOperator());
        assertEquals(UPnPClassSearchClause.ITEM_TYPE.MUSIC_ITEM, clause.getItemType());
        assertEquals("object.item.audioItem.musicTrack", clause.getRightOperand());
        assertEquals(SearchClause.CLAUSE_OPERATOR.AND, clause.getClauseOperator());

        assertRejected(() -> new UPnPClassSearchClause("upnp:class", "!=", "object.item.imageItem", null));
        assertRejected(() -> new UPnPClassSearchClause("upnp:class", "=", "object.item.textItem", null));
    }

    @Test
    public void stringAndNumericClausesTakeOnlyTheirOwnOperators() throws Exception {
        // Single quotes are stripped as well, and a null joining word leaves the clause operator
        // null.
        StringSearchClause title = new StringSearchClause("dc:title", "contains", "'Blue'", null);
        assertEquals(SearchClause.OPERATOR.CONTAINS, title.getOperator());
        assertEquals("Blue", title.getRightOperand());
        assertNull(title.getClauseOperator());
        assertEquals(SearchClause.OPERATOR.NOT_CONTAINS,
                new StringSearchClause("dc:title", "doesNotContain", "x", "OR").getOperator());

        assertEquals(SearchClause.OPERATOR.GREATER_THAN_EQUAL_TO,
                new NumericSearchClause("res@size", ">=", "100", null).getOperator());
        // exists with the operand TRUE maps to NOT_NULL.
        assertEquals(SearchClause.OPERATOR.NOT_NULL,
                new NumericSearchClause("res@size", "exists", "TRUE", null).getOperator());

        assertRejected(() -> new StringSearchClause("dc:title", "<", "b", null));
        assertRejected(() -> new NumericSearchClause("res@size", "contains", "1", null));
        assertRejected(() -> new StringSearchClause("dc:title", "exists", "maybe", null));
        assertRejected(() -> new StringSearchClause("dc:title", "=", "x", "xor"));
    }

    /**
     * A factory of its own rather than Supplier, because the constructors throw the checked
     * SearchClauseException.
     */
    private interface ClauseFactory {
        SearchClause create() throws SearchClauseException;
    }

    /**
     * Passes only when SearchClauseException is thrown. The AssertionError from fail is not
     * caught, and any other exception escapes the test.
     */
    private static void assertRejected(ClauseFactory factory) {
        try {
            factory.create();
            fail("clause accepted");
        } catch (SearchClauseException expected) {
        }
    }
}
