package com.calroto.sdk.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calroto.sdk.model.Conversation;
import com.calroto.sdk.model.Message2;

import org.junit.Test;

public class QueryValuesTest {

    @Test
    public void predicatesTellTheirOperatorCategoryAndFieldsTheirFlags() {
        Predicate unread = new Predicate(Message2.MessageField.IS_UNREAD, Predicate.PredicateOperator.EQUAL_TO, true);
        Predicate recent = new Predicate(Conversation.ConversationField.CREATED_AT, Predicate.PredicateOperator.GREATER_THAN, 5L);
        Predicate among = new Predicate(Conversation.ConversationField.PARTICIPANTS, Predicate.PredicateOperator.NOT_IN, "x");
        assertTrue(unread.isEquality() && recent.isRelative() && among.isInclusive());
        assertFalse(unread.isRelative() || recent.isInclusive() || among.isEquality());

        CompoundPredicate both = new CompoundPredicate(CompoundPredicate.LogicalOperator.AND, unread, recent);
        assertEquals(2, both.getPredicates().size());

        assertTrue(Conversation.ConversationField.CREATED_AT.isSortable());
        assertFalse(Conversation.ConversationField.IS_DISTINCT.isIndexed());
        assertTrue(Message2.MessageField.PART_SIZE.isSortable() && !Message2.MessageField.PART_SIZE.isPersisted());
    }
}
