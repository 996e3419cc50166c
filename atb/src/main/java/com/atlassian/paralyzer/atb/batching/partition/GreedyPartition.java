package com.atlassian.paralyzer.atb.batching.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Uses a greedy algorithm to balance a list into the given number of partitions
 * by repeatedly assigning the heaviest weight to the smallest bucket.
 */
public class GreedyPartition<T extends Comparable<T>> implements WeightBasedPartitionStrategy<T> {
    private Function<T, Long> weightsProvider;

    public GreedyPartition() {

    }

    @Override
    public void setWeightsProvider(Function<T, Long> weightsProvider) {
        this.weightsProvider = weightsProvider;
    }

    @Override
    public List<List<T>> partition(@Nonnull List<T> objects,  int partitionsCount) {
        List<T> internalList = new ArrayList<>(objects);
        // Heaviest first, so that large items are placed while the buckets are still nearly even.
        internalList.sort(Collections.reverseOrder());

        Queue<Partition> partitions = new PriorityQueue<>();
        for (int i = 0; i < partitionsCount; i++) {
            partitions.add(new Partition(i));
        }

        for (T obj : internalList) {
            // Takes the lightest bucket, breaking ties by lowest id; the bucket must be re-added
            // after adding, because PriorityQueue does not reorder a mutated element.
            Partition currentP = partitions.poll();
            currentP.add(obj);
            partitions.add(currentP);
        }

        return partitions.stream()
                .map(p -> p.elements)
                .collect(Collectors.toList());
    }

    /**
     * Tracks the accumulated weight of one output bucket.
     */
    private final class Partition implements Comparable<Partition> {
        final int id;
        final List<T> elements = new ArrayList<>();

        long partitionWeight;

        private Partition(int id) {
            this.id = id;
        }

        void add(@Nonnull T el) {
            elements.add(el);

            final long value = weightsProvider.apply(el);

            // Avoid assigning two buckets "0" and one of them is not smaller

            // in case of all weights being zero, strategy will do round-robin
            if (value <= 0) {
                // Counting non-positive weights as 1 keeps a bucket that received them heavier
                // than an empty one, e.g. three zero-weight items across 3 buckets go one to each.
                partitionWeight += 1;
            } else {
                partitionWeight += value;
            }
        }

        @Override
        public int compareTo(@Nonnull Partition o) {
            int compare = Long.compare(partitionWeight, o.partitionWeight);
            if (compare == 0) {
                return Integer.compare(id, o.id);
            }
            return compare;
        }
    }
}
