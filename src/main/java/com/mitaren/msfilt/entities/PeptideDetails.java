/*
 * Gathers the evidence for one peptide and turns it into a weighted score and a TP/FP
 * classification. Callers first add values to the SummaryStatistics fields and set the best-score
 * and coverage fields. They then call fillRankingAttributes, and optionally
 * fillStatisticalMeasures, which copy those statistics into named attribute lists. getScore adds
 * up the weighted ranking attributes once and caches the total. getClassification binds each
 * attribute alias to its value and evaluates a script expression, caching the verdict per
 * expression. The ranking attributes must be filled before getRankingAttribute, getScore or
 * getClassification is called.
 */
package com.mitaren.msfilt.entities;

import com.mitaren.general.JavaScriptEngine.ObjectNameMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.core.entities.views.PeptideRelationsMap;
import syvara.core.entities.views.ProteinTemplateInfo;
import syvara.io.InputUtils;

import static com.mitaren.general.JavaScriptEngine.evalScript;

public class PeptideDetails {

    Map<String, Protein> proteinsMap = new HashMap<>();
    private String peptideSequence = null;
    /**
     * Keyed by score type; fillRankingAttributes uses only the number of keys, not the statistics
     * themselves.
     */
    private Map<String, SummaryStatistics> peptideScoreTypeStatistics = new HashMap<>();
    /**
     * Keyed by the string InputUtils.getScoreKey builds from a measure's name and type;
     * fillStatisticalMeasures reads its max or min.
     */
    private Map<String, SummaryStatistics> peptideStatisticalMeasuresStatistics = new HashMap<>();
    private SummaryStatistics scores = new SummaryStatistics();
    private SummaryStatistics deltaMassPsms = new SummaryStatistics();
    private Ms2SearchScore bestScoreDetails;
    /**
     * Stays null until fillRankingAttributes runs; every lookup, the score and the classification
     * iterate over it.
     */
    List<RankingAttribute> rankingAttributes;//add any score here!
    /**
     * Stays null unless fillStatisticalMeasures runs; getClassification checks for null and then
     * binds only the ranking attributes.
     */
    List<StatisticalMeasure> statisticalMeasures = null;//add any score here!

    private int totalNrScoreTypes;

    private double bestProteinIdentificationCoverage = 0;//fraction
    /**
     * Stays NaN until it is set, so the matching ranking attribute is NaN and getScore leaves it
     * out of the sum.
     */
    private double bestProteinIdentificationCoverageInSd = Double.NaN;
    private List<Ms2SearchScore> highestScoresList = new ArrayList<>();
    private List<Ppid.Modification> bestMs2SearchScoreMods;

    private SummaryStatistics rawTheoreticalMz = new SummaryStatistics();
    private SummaryStatistics rawDeltaMassPsms = new SummaryStatistics();


    /**
     * NaN marks "not yet computed"; getScore replaces it with the cached sum.
     */
    private double score = Double.NaN;

    public static final String CLASSIFICATION_TP = "TP";
    public static final String CLASSIFICATION_FP = "FP";
    public static final String CLASSIFICATION_UNK = "UNKNOWN";

    private boolean hasUnknownClassificationQMValues = false;
    /**
     * Stays null until getClassification evaluates an expression; the no-argument getter returns
     * null before that.
     */
    private String classification = null;


    private String lastFpCriteriaExpression = "";


    public String getPeptideSequence() {
        return peptideSequence;
    }

    public void setPeptideSequence(String peptideSequence) {
        this.peptideSequence = peptideSequence;
    }

    public Map<String, Protein> getProteinsMap() {
        return proteinsMap;
    }

    public Map<String, SummaryStatistics> getPeptideScoreTypeStatistics() {
        return peptideScoreTypeStatistics;
    }

    public Map<String, SummaryStatistics> getPeptideStatisticalMeasuresStatistics() {
        return peptideStatisticalMeasuresStatistics;
    }

    public SummaryStatistics getScores() {
        return scores;
    }

    public SummaryStatistics getDeltaMassPsms() {
        return deltaMassPsms;
    }

    public Ms2SearchScore getBestScoreDetails() {
        return bestScoreDetails;
    }

    public List<RankingAttribute> getRankingAttributes() {
        return rankingAttributes;
    }

    public List<StatisticalMeasure> getStatisticalMeasures() {
        return statisticalMeasures;
    }

    public int getTotalNrScoreTypes() {
        return totalNrScoreTypes;
    }

    public double getBestProteinIdentificationCoverage() {
        return bestProteinIdentificationCoverage;
    }

    public double getBestProteinIdentificationCoverageInSd() {
        return bestProteinIdentificationCoverageInSd;
    }

    public List<Ms2SearchScore> getHighestScoresList() {
        return highestScoresList;
    }

    public List<Ppid.Modification> getBestMs2SearchScoreMods() {
        return bestMs2SearchScoreMods;
    }

    public SummaryStatistics getRawTheoreticalMz() {
        return rawTheoreticalMz;
    }

    public SummaryStatistics getRawDeltaMassPsms() {
        return rawDeltaMassPsms;
    }

    /**
     * Builds a new list on each call; these strings must match the names that
     * fillRankingAttributes branches on exactly, or no attribute is produced for them.
     */
    public static List<String> getValidRankingAttributeNames() {
        List<String> result = new ArrayList<>();


        result.add("delta mass psm (standard score)");
        result.add("best peptide score (standard score)");
        result.add("score type coverage (fraction)");
        result.add("peptide's best proteinIdentifCoverage (standard score)");
        result.add("charge states evidence (count)");

        return result;
    }

    public String getLastFpCriteriaExpression() {
        return lastFpCriteriaExpression;
    }

    public PeptideDetails(String peptideSequence, int totalNrScoreTypes) {
        this.peptideSequence = peptideSequence;
        this.totalNrScoreTypes = totalNrScoreTypes;

    }

    /**
     * Linear search by metadata name that returns the first match, or null if none matches; it
     * requires fillRankingAttributes to have run.
     */
    public RankingAttribute getRankingAttribute(String name) {
        for (RankingAttribute rankingAttribute : rankingAttributes) {
            if (rankingAttribute.getMetadata().getName().equals(name)) {
                return rankingAttribute;
            }
        }
        return null;
    }


    public StatisticalMeasure getStatisticalMeasure(String name) {
        for (StatisticalMeasure statisticalMeasure : statisticalMeasures) {
            if (statisticalMeasure.metadata.getName().equals(name)) {
                return statisticalMeasure;
            }
        }
        return null;
    }

    /**
     * Replaces the attribute list with one entry per recognised metadata name; unrecognised names
     * are skipped, so the list can be shorter than the input. When fillRawInfo is set, it also
     * writes the display suffix into the metadata object passed in, so every holder of that
     * metadata sees the change.
     */
    public void fillRankingAttributes(List<RankingMetadata> rankingMetadataList, boolean fillRawInfo, PeptideRelationsMap pepRelMap) throws IOException {
        rankingAttributes = new ArrayList<>();
        for (RankingMetadata metaData : rankingMetadataList) {
            RankingAttribute qualityAttribute = null;
            if (metaData.getName().equals("delta mass psm (standard score)")) {
                //deltaMassPsms
                qualityAttribute = new RankingAttribute(metaData, deltaMassPsms.getMean());
                if (fillRawInfo) {
                    qualityAttribute.setRawInfo(rawDeltaMassPsms.getMean() + "");
                    metaData.rawInfoTitleSuffix = "DMP (-abs in ppm)";
                }
            } else if (metaData.getName().equals("best peptide score (standard score)")) {
                //scores
                qualityAttribute = new RankingAttribute(metaData, scores.getMax());
                if (fillRawInfo) {
                    metaData.rawInfoTitleSuffix = "best peptide score,scoreType";
                    // Reads bestScoreDetails, so setBestScoreDetails must have been called
                    // whenever raw info is requested.
                    qualityAttribute.setRawInfo(getBestScoreDetails().value + "," + getBestScoreDetails().name);
                }
            } else if (metaData.getName().equals("score type coverage (fraction)")) {
                //peptideScoreTypeStatistics
                qualityAttribute = new RankingAttribute(metaData, (peptideScoreTypeStatistics.keySet().size() / (totalNrScoreTypes * 1.0)));
                if (fillRawInfo) {
                    qualityAttribute.setRawInfo(peptideScoreTypeStatistics.keySet().size() + "");
                    metaData.rawInfoTitleSuffix = "scoreTypeCov (nr score types)";
                }
            } else if (metaData.getName().equals("peptide's best proteinIdentifCoverage (standard score)")) {
                //bestProteinIdentificationCoverage
                qualityAttribute = new RankingAttribute(metaData, getBestProteinIdentificationCoverageInSd());
                if (fillRawInfo) {
                    qualityAttribute.setRawInfo(getBestProteinIdentificationCoverage() + "");
                    metaData.rawInfoTitleSuffix = "pepBestProtIdentCov (fraction)";
                }
            } else if (metaData.getName().equals("charge states evidence (count)")) {
                // A peptide with no entry in the relations map counts as zero charge states.
                List pepChargeStateCov = pepRelMap.getPeptideChargeStateCoverage(peptideSequence);
                if (pepChargeStateCov != null) {
                    qualityAttribute = new RankingAttribute(metaData, pepChargeStateCov.size());
                } else {
                    qualityAttribute = new RankingAttribute(metaData, 0);
                }
                // Set on every pass through this branch, whatever fillRawInfo is.
                metaData.hasRaw = false;
                //nothing. we don't display raw infos for charge states
            }
            if (qualityAttribute != null) {
                rankingAttributes.add(qualityAttribute);
            }
        }

    }


    /**
     * Builds exactly one measure per metadata entry, in order; a key with no gathered statistics
     * gives NaN.
     */
    public void fillStatisticalMeasures(List<StatisticalMeasuresMetadata> statisticalMeasuresMetadataList) throws IOException {
        statisticalMeasures = new ArrayList<>();
        for (StatisticalMeasuresMetadata statisticalMeasuresMetadata : statisticalMeasuresMetadataList) {
            String scoreElementKey = InputUtils.getScoreKey(statisticalMeasuresMetadata.getName(), statisticalMeasuresMetadata.getType());
            SummaryStatistics summaryStat = peptideStatisticalMeasuresStatistics.get(scoreElementKey);
            double value = Double.NaN;
            if (summaryStat != null) {
                // Only the exact mode "max" takes the maximum; any other mode string takes the
                // minimum.
                if (statisticalMeasuresMetadata.mode.equals("max")) {
                    value = summaryStat.getMax();
                } else {
                    value = summaryStat.getMin();
                }
            }
            StatisticalMeasure qualityMeasure = new StatisticalMeasure(statisticalMeasuresMetadata, value);
            statisticalMeasures.add(qualityMeasure);
        }


    }

    /**
     * Weighted sum of the ranking attributes, skipping NaN values, e.g. values 2.0 and 0.5 with
     * weights 1 and 4 give 4.0. It is computed only on the first call; refilling the attributes
     * later does not change the cached total.
     */
    public double getScore() {
        if (Double.isNaN(score)) {
            score = 0;
            for (RankingAttribute rankingAttribute : rankingAttributes) {

                if (!Double.isNaN(rankingAttribute.getValue())) {
                    score += rankingAttribute.getValue() * rankingAttribute.getMetadata().weight;
                }
            }
        }
        return score;
    }

    /**
     * A null expression returns UNKNOWN without touching the stored classification. Otherwise the
     * script runs again only when nothing is cached or the expression differs from the previous
     * one.
     */
    public String getClassification(String expressionString) throws Exception {

        if (expressionString == null) {
            return CLASSIFICATION_UNK;
        } else {
            if (this.classification == null || !expressionString.equals(lastFpCriteriaExpression)) {
                lastFpCriteriaExpression = expressionString;


                int totalNrAttributes = rankingAttributes.size();
                if (statisticalMeasures != null) {
                    totalNrAttributes += statisticalMeasures.size();
                }

                ObjectNameMapping[] nameValueList = new ObjectNameMapping[totalNrAttributes];
                double value;
                for (int i = 0; i < rankingAttributes.size(); i++) {
                    RankingAttribute rankingAttribute = rankingAttributes.get(i);
                    // A NaN ranking value is bound as 0 so the script always receives a number.
                    value = 0;
                    if (!Double.isNaN(rankingAttribute.getValue())) {
                        value = rankingAttribute.getValue();
                    } else {
                        // Padding with spaces lets an alias at either edge meet the
                        // non-word-character boundaries; two or more split pieces are taken to
                        // mean the expression refers to the alias. The alias is used unescaped
                        // inside the regex.
                        int counter = (" " + expressionString + " ").split("\\W" + rankingAttribute.getMetadata().getAlias() + "\\W").length;
                        if (counter >= 2) {
                            // The flag is never reset, so it stays true across later expressions.
                            hasUnknownClassificationQMValues = true;
                        }
                    }

                    nameValueList[i] = new ObjectNameMapping(value,
                            rankingAttribute.getMetadata().getAlias());


                }
                if (statisticalMeasures != null) {

                    for (int i = 0; i < statisticalMeasures.size(); i++) {
                        StatisticalMeasure statisticalMeasure = statisticalMeasures.get(i);
                        // Statistical measure values, NaN included, are passed to the script
                        // unchanged.
                        value = statisticalMeasure.getValue();
                        nameValueList[rankingAttributes.size() + i] = new ObjectNameMapping(value,
                                statisticalMeasure.metadata.getAlias());

                    }
                }
                // The expression is the FP criterion: true marks the peptide FP, false marks it
                // TP.
                boolean res = (boolean) evalScript(expressionString, nameValueList);

                if (res) {
                    classification = CLASSIFICATION_FP;
                } else {
                    classification = CLASSIFICATION_TP;
                }

            }
        }
        return classification;

    }

    public String getClassification() {
        return classification;
    }

    public boolean getHasUnknownClassificationQMValues() {
        return hasUnknownClassificationQMValues;
    }

    /**
     * Copies the map's proteins into a new list and sorts it by descending global coverage;
     * Collections.sort is stable, so ties keep the map's iteration order.
     */
    public List<Protein> getSortedProteinsList(Map<String, ProteinTemplateInfo> globalProteinCoverageMap) {

        List<Protein> sortList = new ArrayList<>();
        //sort proteins by descending coverage
        for (Map.Entry<String, Protein> entry : proteinsMap.entrySet()) {
            sortList.add(entry.getValue());
        }
        Collections.sort(sortList, new ProteinCoverageComparator(globalProteinCoverageMap));

        return sortList;
    }

    public void setBestMs2SearchScoreMods(List<Ppid.Modification> bestMs2SearchScoreMods) {
        this.bestMs2SearchScoreMods = bestMs2SearchScoreMods;
    }


    public void setBestScoreDetails(Ms2SearchScore bestScoreDetails) {
        this.bestScoreDetails = bestScoreDetails;
    }

    public void setBestProteinIdentificationCoverage(double bestProteinIdentificationCoverage) {
        this.bestProteinIdentificationCoverage = bestProteinIdentificationCoverage;
    }

    public void setBestProteinIdentificationCoverageInSd(double bestProteinIdentificationCoverageInSd) {
        this.bestProteinIdentificationCoverageInSd = bestProteinIdentificationCoverageInSd;
    }

}
