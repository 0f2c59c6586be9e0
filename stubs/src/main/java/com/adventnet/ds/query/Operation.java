// Stand-in for the maker's persistence framework (com.adventnet.ds.query.Operation): no registry serves it.
package com.adventnet.ds.query;

/** Holder of the arithmetic operators of {@link Column#createOperation}. */
public final class Operation {

    /** Arithmetic operators. */
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*");

        final String symbol;

        operationType(String symbol) {
            this.symbol = symbol;
        }
    }

    private Operation() {
    }
}
