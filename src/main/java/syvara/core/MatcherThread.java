package syvara.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Buckets of the (rt, m/z) plane, of the size of the tolerances, in which peaks near a coordinate are looked up.
 */
public class MatcherThread {

	/**
	 * Puts each peak in the bucket of its coordinate.
	 * @return the peaks by bucket id
	 */
	public static Map<String, List<AnnotatedFeatureCoordinate>> getPeaksHashMap(List<AnnotatedFeatureCoordinate> peaks,
			double rtTol, double mzTol) {
		Map<String, List<AnnotatedFeatureCoordinate>> result = new HashMap<String, List<AnnotatedFeatureCoordinate>>();
		for (AnnotatedFeatureCoordinate peak : peaks) {
			String bucketId = getHashValue(peak.rt, peak.mz, rtTol, mzTol);
			List<AnnotatedFeatureCoordinate> bucket = result.get(bucketId);
			if (bucket == null) {
				bucket = new ArrayList<AnnotatedFeatureCoordinate>();
				result.put(bucketId, bucket);
			}
			bucket.add(peak);
		}
		return result;
	}

	/**
	 * The id ("rtBucket_mzBucket") of the bucket that holds the coordinate.
	 */
	public static String getHashValue(double rt, double mz, double rtTol, double mzTol) {
		return (long) Math.floor(rt / rtTol) + "_" + (long) Math.floor(mz / mzTol);
	}

	/**
	 * The bucket and its neighbours up to the given distance (in buckets) along rt and m/z.
	 */
	public static List<String> getBucketIdsList(String bucketId, int distance) {
		String[] parts = bucketId.split("_");
		long rtBucket = Long.parseLong(parts[0]);
		long mzBucket = Long.parseLong(parts[1]);
		List<String> result = new ArrayList<String>();
		for (long i = rtBucket - distance; i <= rtBucket + distance; i++) {
			for (long j = mzBucket - distance; j <= mzBucket + distance; j++) {
				result.add(i + "_" + j);
			}
		}
		return result;
	}
}
