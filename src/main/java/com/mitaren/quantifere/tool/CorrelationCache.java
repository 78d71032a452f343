/*
 * Memoizes feature-to-feature correlations in a two-level table keyed by feature, and averages
 * them over every cross pair of two feature lists.
 */
package com.mitaren.quantifere.tool;

import com.mitaren.general.MathUtils;
import com.mitaren.quantifere.entities.AlignedFeature;

import java.util.Hashtable;
import java.util.List;

public class CorrelationCache {
	Hashtable<AlignedFeature, Hashtable<AlignedFeature, Double>> cache = new Hashtable<>();

	public double getCorrelation(AlignedFeature f1, AlignedFeature f2) {
		if (f1.equals(f2)) {
			return 1;
		}

		// the pair is stored under whichever of the two features already has a table
		Hashtable<AlignedFeature,Double> h1 = cache.get(f1);
		AlignedFeature ff2 = f2;

		// If f1 has no table, the pair is looked up in f2's table under the key f1; if neither
		// feature has a table, a new one is created for f2.
		if (h1==null) {
			h1 = cache.get(f2);
			ff2 = f1;

			if (h1==null) {
				h1 = new Hashtable<>();
				cache.put(f2, h1);
			}
		}

		Double d = h1.get(ff2);

		if (d==null) {
			d = MathUtils.getCorrelation(f1.getExpressionData(), f2.getExpressionData(),true);
			h1.put(ff2, d);
		}

		return d;
	}

	public double getCorrelation(List<AlignedFeature> cluster1, List<AlignedFeature> cluster2) {
		double total = 0;

		for (int i=0;i<cluster1.size();i++) {
			AlignedFeature f1 = cluster1.get(i);

			for (int j=0;j<cluster2.size();j++) {
				AlignedFeature f2 = cluster2.get(j);
				total += getCorrelation(f1, f2);
			}
		}

		// This is the mean over all cross pairs; an empty list makes this 0.0/0, so the result is
		// NaN.
		total /= (cluster1.size()*cluster2.size());

		return total;
	}
}
