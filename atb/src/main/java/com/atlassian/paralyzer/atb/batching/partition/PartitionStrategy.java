package com.atlassian.paralyzer.atb.batching.partition;

import java.util.List;

/**
 * Partitions list by given criteria
 */
public interface PartitionStrategy<T> {
    /**
     * Callers expect partitionsCount lists to be returned, some of which may be empty.
     */
    List<List<T>> partition(List<T> objects, int partitionsCount);
}
