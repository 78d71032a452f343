package syvara.core.entities.views;

/**
 * An aligned feature with its expression data: its intensity in each sample of the alignment.
 */
public interface AlignedFeatureInterface {

	int getAlignmentId();

	/**
	 * The expression data, in the order of the alignment's samples.
	 */
	double[] getExpressionData();

	/**
	 * The expression data of the given kind (e.g. the name of an intensity getter), or null where there are none.
	 */
	double[] getExpressionData(String kind);

	int getChargeState();
}
