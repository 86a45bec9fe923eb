/*
 * A mutable holder that record updates in place. path stays null until the first record call, and
 * after that path and value always change together. PathStep is an immutable description of one
 * hop along the path.
 */
package com.quatatix.gromore;

import java.util.List;

/**
 * The reflective field path that led to the best double seen by ObjectGraphScorer. Every positive
 * candidate is recorded; only a strictly greater value replaces the kept path, so on a tie the first
 * one stays.
 */
public final class FieldPath {
    /**
     * The list is stored by reference and not copied, so a caller must not change it after passing
     * it to record.
     */
    List<PathStep> path;
    double value;

    void record(List<PathStep> path, double value) {
        // The null test makes the first call win whatever its value. After record(p, 0.5),
        // record(q, 0.5) keeps p, and record(r, 1.2) replaces it with r.
        if (this.path == null || value > this.value) {
            this.path = path;
            this.value = value;
        }
    }

    /**
     * One field on the way: the class that declares it, its type, its name, the list index where a
     * list was entered (or null), the scorer's tag for the step (or null) and how many superclass
     * steps up the declaring class is.
     */
    public static final class PathStep {
        final String declaringClass;
        final String fieldTypeName;
        final String fieldName;
        /**
         * This is an Integer rather than an int, so "no list entered" is null and stays distinct
         * from a real index 0.
         */
        final Integer index;
        final String tag;
        final int level;

        PathStep(String declaringClass, String fieldTypeName, String fieldName, Integer index, String tag, int level) {
            this.declaringClass = declaringClass;
            this.fieldTypeName = fieldTypeName;
            this.fieldName = fieldName;
            this.index = index;
            this.tag = tag;
            this.level = level;
        }
    }
}
