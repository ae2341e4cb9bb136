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
    private final LogicalOperator logicalOperator;
    private final List<Predicate> predicates;

    /**
     * Create a compound predicate from child predicates.
     *
     * @param logicalOperator Joining operator
     * @param predicates Predicates
     */
    public CompoundPredicate(LogicalOperator logicalOperator, List<Predicate> predicates) {
        // Property, operator and value are all null. Inspect getLogicalOperator and getPredicates
        // instead, because isRelative, isEquality and isInclusive dereference the null operator.
        super(null, null, null);
        this.logicalOperator = logicalOperator;
        this.predicates = predicates;
    }

    /**
     * Create a compound predicate from child predicates.
     *
     * @param logicalOperator Joining operator
     * @param predicates Predicates
     */
    public CompoundPredicate(LogicalOperator logicalOperator, Predicate... predicates) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(logicalOperator, Arrays.asList(predicates));
    }

    public LogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public List<Predicate> getPredicates() {
        return predicates;
    }
}
