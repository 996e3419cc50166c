/*
 * Reads the total number of test batches and the one-based number of the current batch from JVM
 * system properties, and checks both. getNumberOfBatches is meant to run first, because
 * getCurrentBatchNumber checks the batch index against the count passed to it. A value that is
 * unset or not an integer counts as missing. A value outside its range fails with AssertionError
 * rather than falling back to a default.
 */
package com.atlassian.paralyzer.atb.batching;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchNumberRetriever {

    private static final Logger log = LoggerFactory.getLogger(BatchNumberRetriever.class);

    public static final String NUMBER_OF_BATCHES_PROPERTY = "testBatchRunner.numberOfBatches";
    public static final String CURRENT_BATCH_NUMBER_PROPERTY = "testBatchRunner.currentBatchNumber";

    static final int DEFAULT_NUMBER_OF_BATCHES = 1;
    static final int DEFAULT_BATCH_NUMBER = 1;

    /**
     * Throwing here blocks creation even through reflection, because the class only offers static
     * methods.
     */
    private BatchNumberRetriever() {
        throw new InstantiationError("Do not instantiate");
    }

    public static int getCurrentBatchNumber(final int numberOfBatches) {
        Preconditions.checkArgument(numberOfBatches > 0, "numberOfBatches must be greater than zero");

        // With numberOfBatches 3: the property "2" gives 2, while "0", "4", an unset property or
        // non-numeric text all end in the AssertionError below.
        Integer oneBasedBatchNumber = getDecimalIntegerProperty(CURRENT_BATCH_NUMBER_PROPERTY);

        // The default of 1 applies only when there is exactly one batch; with several batches a
        // missing index is an error.
        if (oneBasedBatchNumber == null && numberOfBatches == 1) {
            log.warn("System property {} not specified; defaulting to {}", CURRENT_BATCH_NUMBER_PROPERTY, DEFAULT_BATCH_NUMBER);
            return DEFAULT_BATCH_NUMBER;
        } else if (oneBasedBatchNumber != null && oneBasedBatchNumber >= 1 && oneBasedBatchNumber <= numberOfBatches) {
            return oneBasedBatchNumber;
        }

        // The message shows the raw property text, so "abc" shows as is and an unset property
        // shows as null.
        throw new AssertionError(
                "System property " + CURRENT_BATCH_NUMBER_PROPERTY +
                " must be in the range [1," + numberOfBatches + "]" +
                " but is set to " + System.getProperty(CURRENT_BATCH_NUMBER_PROPERTY)
        );
    }

    public static int getNumberOfBatches() {
        final Integer numberOfBatches = getDecimalIntegerProperty(NUMBER_OF_BATCHES_PROPERTY);

        if (numberOfBatches == null) {
            log.warn("System property {} not specified; defaulting to {}", NUMBER_OF_BATCHES_PROPERTY, DEFAULT_NUMBER_OF_BATCHES);
            return DEFAULT_NUMBER_OF_BATCHES;
        } else if (numberOfBatches <= 0) {
            throw new AssertionError(
                    "System property " + NUMBER_OF_BATCHES_PROPERTY +
                    " must be greater than zero" +
                    " but is set to " + System.getProperty(NUMBER_OF_BATCHES_PROPERTY)
            );
        }

        return numberOfBatches;
    }

    /**
     * Parses base 10 and returns null both for an unset property and for text that is not a valid
     * int, including values beyond int range.
     */
    private static Integer getDecimalIntegerProperty(final String propertyKey) {
        final String value = System.getProperty(propertyKey);

        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value, 10);
        }
        catch (final NumberFormatException ex) {
            return null;
        }
    }
}
