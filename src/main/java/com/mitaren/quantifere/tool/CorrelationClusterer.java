/*
 * Groups each protein's active rank 1 aligned features by merging clusters from the bottom up
 * according to correlation. Every feature starts as its own cluster. Each round scores all cluster
 * pairs by the mean correlation of their features, using the shared CorrelationCache, and merges
 * the best pair while that score exceeds the threshold. The resulting clusters are stored back in
 * the container, both per protein and per feature.
 */
package com.mitaren.quantifere.tool;

import com.mitaren.quantifere.entities.AlignedFeature;
import com.mitaren.quantifere.entities.Cluster;
import com.mitaren.quantifere.entities.ERContainer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import syvara.core.entities.views.ProteinView;

public class CorrelationClusterer {

	private ERContainer dataInErFormat;
	private CorrelationCache correlationCache;

	public CorrelationClusterer(ERContainer dataInErFormat, CorrelationCache correlationCache) {
		this.dataInErFormat = dataInErFormat;
		this.correlationCache = correlationCache;
	}

	public void clusterFeatures(double mainThreshold) {
		// get list of proteins

		Hashtable<String, ProteinView> proteinViewMap = dataInErFormat.getIdentificationsView().getProteinViewMap();

		for (Map.Entry<String, ProteinView> stringProteinViewEntry : proteinViewMap.entrySet()) {
			ProteinView protein = stringProteinViewEntry.getValue();

			List<AlignedFeature> activeRank1AlignedFeatureItems = dataInErFormat.getActiveRank1AlignedFeatureItems(protein.getPeptides());

			// Proteins with no active rank 1 features get no clusters set or registered.
			if (activeRank1AlignedFeatureItems.size() > 0) {

				//get basic clusters for all rank 1 features of this protein

				List<Cluster> clusters = getInitialClusters(protein, activeRank1AlignedFeatureItems);

				// start grouping clusters until correlation hits threshold. if this reduces the number of clusters to 1, stop too.

				if (clusters.size() > 1) {
					double correlation = Double.MAX_VALUE;

					// Example with threshold 0.8 and features A, B, C, where A-B is 0.9, A-C is
					// 0.5 and B-C is 0.7: the first round merges A and B, the second scores {A,B}
					// against C as (0.5+0.7)/2 = 0.6, so the loop stops with two clusters.
					do {
						// match pairs of clusters for this protein

						ClusterCouple bestClusterCouple = getBestClusterCouple(clusters);

						correlation = bestClusterCouple.getCorrelation(correlationCache);

						if (correlation > mainThreshold) {
							mergeAndUpdateClustersList(bestClusterCouple, clusters);
						}
					}
					while (correlation > mainThreshold && clusters.size()>1);
				}
				// A protein with a single feature reaches this point with one cluster that was
				// never merged.
				dataInErFormat.setClustersForProtein(protein, clusters);
				dataInErFormat.registerClustersForAlignedFeatures(clusters);
			}
		}
	}

	private List<Cluster> getInitialClusters(ProteinView protein, List<AlignedFeature> activeRank1AlignedFeatureItems) {
		List<Cluster> clusters = new ArrayList<>();

		//get basic clusters for all rank 1 features

		for (AlignedFeature activeRank1AlignedFeatureItem : activeRank1AlignedFeatureItems) {
			Cluster cluster = new Cluster(protein);
			cluster.addItem(activeRank1AlignedFeatureItem);
			clusters.add(cluster);
		}
		return clusters;
	}

	private ClusterCouple getBestClusterCouple(List<Cluster> clusters) {
		List<ClusterCouple> clusterCouples = getClusterCouples(clusters);

		// get best couple of clusters for this protein

		ClusterCouple bestClusterCouple = clusterCouples.get(0);

		// Only a strictly higher score replaces the current best, so ties keep the earliest pair;
		// the list is non-empty because this runs only when there are two or more clusters.
		for (int j = 1; j < clusterCouples.size(); j++) {
			ClusterCouple clusterCouple = clusterCouples.get(j);
			if (clusterCouple.getCorrelation(correlationCache) > bestClusterCouple.getCorrelation(correlationCache)) {
				bestClusterCouple = clusterCouple;
			}
		}
		return bestClusterCouple;
	}

	/**
	 * Each unordered pair is built once, giving n(n-1)/2 couples for n clusters, and the list is
	 * rebuilt on every merge round.
	 */
	private List<ClusterCouple> getClusterCouples(List<Cluster> clusters) {
		List<ClusterCouple> clusterCouples = new ArrayList<>();

		for (int i = 0; i < clusters.size(); i++) {
			Cluster cluster1 = clusters.get(i);

			for (int j = i + 1; j < clusters.size(); j++) {
				Cluster cluster2 = clusters.get(j);

				ClusterCouple clusterCouple = new ClusterCouple(cluster1, cluster2);
				clusterCouples.add(clusterCouple);
			}
		}
		return clusterCouples;
	}

	/**
	 * cluster1 keeps its place in the list and takes cluster2's items; cluster2 is dropped, so the
	 * list shrinks by one with each merge.
	 */
	private void mergeAndUpdateClustersList(ClusterCouple clusterCouple, List<Cluster> clusters) {
		// merge the best pair together, remove cluster 2

		clusterCouple.cluster1.getItems().addAll(clusterCouple.cluster2.getItems());
		clusters.remove(clusterCouple.cluster2);
	}

	/**
	 * Pairs two clusters and scores them by the average correlation over all cross pairs of their
	 * items.
	 */
	public static class ClusterCouple {
		public ClusterCouple(Cluster cluster1, Cluster cluster2) {
			this.cluster1 = cluster1;
			this.cluster2 = cluster2;
		}

		private Cluster cluster1;
		private Cluster cluster2;

		public double getCorrelation(CorrelationCache correlationCache) {
			return correlationCache.getCorrelation(cluster1.getItems(), cluster2.getItems());
		}

		public Cluster getCluster1() {
			return cluster1;
		}

		public Cluster getCluster2() {
			return cluster2;
		}
	}
}
