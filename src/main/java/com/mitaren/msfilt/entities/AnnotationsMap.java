/*
 * Maps any key to the annotation details of one alignment. Each details object carries the
 * alignment id, charge state, expression data, counters of annotated and unannotated MS1 peaks,
 * and a map from peptide sequence to that peptide's annotation details.
 */
package com.mitaren.msfilt.entities;

import java.util.HashMap;
import java.util.Map;

import syvara.core.entities.views.AlignedFeatureInterface;

public class AnnotationsMap extends HashMap<Object, AnnotationsMap.AlignmentAnnotationDetails> {

	public static class AlignmentAnnotationDetails implements AlignedFeatureInterface {

		private double[] expressionData;
		private int chargeState = 0;
		private int alignmentId;
		public int nrMs1PeaksWithAnnotation = 0;
		public int nrMs1PeaksWithNoAnnotation = 0;

		// Iterating over MS/MS annotations will be by peptideSequence rather than by protein accession
		public Map<String, PeptideAnnotationDetails> peptideSequenceMap;
		
		/**
		 * The peptide map starts empty and the expression data stays null until setExpressionData
		 * is called. The charge state defaults to 0.
		 */
		public AlignmentAnnotationDetails(int alignmentId){
			peptideSequenceMap = new HashMap<String, PeptideAnnotationDetails>();
			this.alignmentId = alignmentId;		
		}

		public int getAlignmentId() {
			return alignmentId;
		}

		public double[] getExpressionData() {
			return expressionData;
		}
		
		@Override
		public double[] getExpressionData(String conditionAlphabeticIndex){
			return null;
		}

		public void setExpressionData(double[] expressionData) {
			this.expressionData = expressionData;
		}

		public int getChargeState() {
			return chargeState;
		}

		public void setChargeState(int chargeState) {
			this.chargeState = chargeState;
		}
		
	}

}
