/*
 * Orders proteins by their coverage in a global accession-keyed map, highest first, for
 * PeptideDetails.getSortedProteinsList.
 */
package com.mitaren.msfilt.entities;

import java.util.Comparator;
import java.util.Map;

import syvara.core.entities.Protein;
import syvara.core.entities.views.ProteinTemplateInfo;

class ProteinCoverageComparator implements Comparator<Protein> {

    private Map<String, ProteinTemplateInfo> globalProteinCoverageMap = null;

    public ProteinCoverageComparator(Map<String, ProteinTemplateInfo> globalProteinCoverageMap) {
        this.globalProteinCoverageMap = globalProteinCoverageMap;
    }

    @Override
    public int compare(Protein p1, Protein p2) {

        // A protein whose accession is absent from the map is ranked as coverage 0.
        ProteinTemplateInfo proteinTemplateInfo1 = globalProteinCoverageMap.get(p1.getAccessionNum());
        ProteinTemplateInfo proteinTemplateInfo2 = globalProteinCoverageMap.get(p2.getAccessionNum());

        double pc1 = 0;
        if (proteinTemplateInfo1 != null) {
            pc1 = proteinTemplateInfo1.getProteinCoverage();
        }
        double pc2 = 0;
        if (proteinTemplateInfo2 != null) {
            pc2 = proteinTemplateInfo2.getProteinCoverage();
        }
        // A negative result puts the higher coverage first, e.g. 0.7 against 0.4 returns -1. A NaN
        // coverage fails both tests and compares as equal.
        if (pc1 > pc2) {
            return -1;

        } else if (pc1 < pc2) {
            return 1;
        } else {
            return 0;
        }
    }

}
