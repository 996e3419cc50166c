package com.atlassian.paralyzer.atb.batching.partition;

import java.util.function.Function;

/**
 * Partitions list according to T's provided weights-giving scale function.
 */
public interface WeightBasedPartitionStrategy<T> extends PartitionStrategy<T> {

    /**
     * The strategy needs to know the weights of used elements. The weights provider
     * function is useful to map a custom element to some weight for partitioning
     * algorithm.
     *
     * @param weightsProvider T to weight function
     */
    void setWeightsProvider(Function<T, Long> weightsProvider);

}
