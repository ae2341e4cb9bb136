package com.calroto.sdk.query;

import com.calroto.sdk.query.Queryable.Property;

/**
 * A predicate is a rule that, when used in context, must return true or false.
 */
public class Predicate {

    /**
     * Operators used by {@link Predicate}.
     */
    public enum PredicateOperator {
        /**
         * Each operator carries its category, so the is* checks below need no switch. A new
         * operator must name one.
         */
        EQUAL_TO(                    OperatorCategory.EQUALITY),
        NOT_EQUAL_TO(                OperatorCategory.EQUALITY),
        LESS_THAN(                   OperatorCategory.RELATIVE),
        LESS_THAN_OR_EQUAL_TO(       OperatorCategory.RELATIVE),
        GREATER_THAN(                OperatorCategory.RELATIVE),
        GREATER_THAN_OR_EQUAL_TO(    OperatorCategory.RELATIVE),
        IN(                          OperatorCategory.INCLUSIVE),
        NOT_IN(                      OperatorCategory.INCLUSIVE)

        ;

        private final OperatorCategory category;

        PredicateOperator(OperatorCategory category) {
            this.category = category;
        }

        public final OperatorCategory getCategory() {
            return category;
        }
    }

    /**
     * Operators are categorized by EQUALITY, RELATIVE or INCLUSIVE.
     */
    public enum OperatorCategory {
        EQUALITY,
        RELATIVE,
        INCLUSIVE
    }

    private final Property property;
    private final PredicateOperator operator;
    private final Object value;

    /**
     * Create a Predicate that compares a field against a value using an operator.
     *
     * @param property  Field from a {@link Queryable} object
     * @param operator Comparison operator
     * @param value Value being compared against
     */
    public Predicate(Property property, PredicateOperator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public Property getProperty() {
        return property;
    }

    public PredicateOperator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    /**
     * These three checks read the operator's category. They throw NullPointerException when the
     * operator is null.
     */
    public boolean isRelative() {
        return operator.getCategory() == OperatorCategory.RELATIVE;
    }

    public boolean isEquality() {
        return operator.getCategory() == OperatorCategory.EQUALITY;
    }

    public boolean isInclusive() {
        return operator.getCategory() == OperatorCategory.INCLUSIVE;
    }

    @Override
    public String toString() {
        // Property and value are printed through their own toString. A null value prints as
        // "null".
        return "Predicate{" +
                "mProperty=" + property +
                ", mOperator=" + operator +
                ", mValue=" + value +
                '}';
    }
}
