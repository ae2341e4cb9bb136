package com.calroto.sdk.query;

import java.util.Arrays;
import java.util.List;

public class CompoundPredicate extends Predicate {
    /**
     * Logical operators used by {@link CompoundPredicate}.
     */
    public enum LogicalOperator {
        AND,
        OR,
        NOT
    }

    /**
     * This is named separately from the inherited operator, which is null for compound predicates.
     */
    private final LogicalOperator operator2;
    private final List<Predicate> predicates;

    /**
     * Create a compound predicate from child predicates.
     *
     * @param operator2 Joining operator
     * @param predicates Predicates
     */
    public CompoundPredicate(LogicalOperator operator2, List<Predicate> predicates) {
        // Property, operator and value are all null. Inspect getOperator2 and getPredicates
        // instead, because isRelative, isEquality and isInclusive dereference the null operator.
        super(null, null, null);
        this.operator2 = operator2;
        this.predicates = predicates;
    }

    /**
     * Create a compound predicate from child predicates.
     *
     * @param operator2 Joining operator
     * @param predicates Predicates
     */
    public CompoundPredicate(LogicalOperator operator2, Predicate... predicates) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(operator2, Arrays.asList(predicates));
    }

    public LogicalOperator getOperator2() {
        return operator2;
    }

    public List<Predicate> getPredicates() {
        return predicates;
    }
}
