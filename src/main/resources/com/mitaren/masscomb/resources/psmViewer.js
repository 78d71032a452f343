// Peptide-spectrum match viewer of MassComb's X!Tandem report: a click on a row of the report draws that row's
// spectrum in the report's iframe, with the peaks that match the peptide's b and y ions marked and labelled.

var PSM_PROTON = 1.007276;
var PSM_WATER = 18.010565;
// monoisotopic residue masses; C carries the carbamidomethylation of the default search parameters
var PSM_RESIDUES = {G: 57.02146, A: 71.03711, S: 87.03203, P: 97.05276, V: 99.06841, T: 101.04768, C: 160.03065,
	L: 113.08406, I: 113.08406, N: 114.04293, D: 115.02694, Q: 128.05858, K: 128.09496, E: 129.04259, M: 131.04049,
	H: 137.05891, F: 147.06841, R: 156.10111, Y: 163.06333, W: 186.07931};

// the singly and, for precursors above charge 2, doubly charged b and y ions of the peptide
function getPeptideIons(peptide, charge) {
	var ions = [];
	var maxIonCharge = charge > 2 ? 2 : 1;
	var total = 0;
	for (var i = 0; i < peptide.length; i++)
		total += PSM_RESIDUES[peptide.charAt(i)] || 0;
	var prefix = 0;
	for (var i = 1; i < peptide.length; i++) {
		prefix += PSM_RESIDUES[peptide.charAt(i - 1)] || 0;
		for (var z = 1; z <= maxIonCharge; z++) {
			var suffix = z > 1 ? '++' : '';
			ions.push({label: 'b' + i + suffix, type: 'b', mz: (prefix + z * PSM_PROTON) / z});
			ions.push({label: 'y' + (peptide.length - i) + suffix, type: 'y', mz: (total - prefix + PSM_WATER + z * PSM_PROTON) / z});
		}
	}
	return ions;
}

// the ion that the m/z value matches within the tolerance (in Da, or in ppm), or null
function matchIon(mz, ions, tolerance, unit) {
	for (var i = 0; i < ions.length; i++) {
		var allowed = unit.toLowerCase() == 'ppm' ? ions[i].mz * tolerance / 1000000 : tolerance;
		if (Math.abs(ions[i].mz - mz) <= allowed)
			return ions[i];
	}
	return null;
}

function showPeptideSpectrumMatch(peptide, peaks, charge, title, description, iframeName, row) {
	var rows = row.parentNode.getElementsByTagName('tr');
	for (var i = 0; i < rows.length; i++)
		rows[i].className = '';
	row.className = 'selectedRow';

	var tolerance = Math.abs(parseFloat(document.getElementById('fragmentMassError').value));
	var unit = document.getElementById('massErrorUnit').value;
	var ions = getPeptideIons(peptide, parseFloat(charge));
	var spectrum = [];
	var maxMz = 0, maxIntensity = 0;
	var lines = peaks.split('\n');
	for (var i = 0; i < lines.length; i++) {
		var values = lines[i].trim().split(/\s+/);
		if (values.length < 2)
			continue;
		var peak = {mz: parseFloat(values[0]), intensity: parseFloat(values[1])};
		peak.ion = matchIon(peak.mz, ions, tolerance, unit);
		spectrum.push(peak);
		maxMz = Math.max(maxMz, peak.mz);
		maxIntensity = Math.max(maxIntensity, peak.intensity);
	}

	var width = 900, height = 300, top = 30;
	var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + width + '" height="' + (height + top + 20) + '">'
		+ '<line x1="0" y1="' + (height + top) + '" x2="' + width + '" y2="' + (height + top) + '" stroke="black"/>';
	var matched = 0;
	for (var i = 0; i < spectrum.length; i++) {
		var peak = spectrum[i];
		var x = (peak.mz / (maxMz * 1.05) * width).toFixed(1);
		var y = (height + top - peak.intensity / maxIntensity * height).toFixed(1);
		var color = peak.ion == null ? 'gray' : (peak.ion.type == 'b' ? 'blue' : 'red');
		svg += '<line class="peak" x1="' + x + '" y1="' + (height + top) + '" x2="' + x + '" y2="' + y + '" stroke="' + color + '"/>';
		if (peak.ion != null) {
			matched++;
			svg += '<text class="ion" x="' + x + '" y="' + (y - 4) + '" fill="' + color + '" font-size="11" text-anchor="middle">' + peak.ion.label + '</text>';
		}
	}
	svg += '</svg>';

	var doc = window.frames[iframeName].document;
	doc.open();
	doc.write('<html><body style="font-family: arial,verdana,helvetica,sans-serif;font-size:12px">'
		+ '<b>' + peptide + '</b> (charge ' + charge + '): ' + matched + ' of ' + spectrum.length + ' peaks match b (blue) or y (red) ions within '
		+ tolerance + ' ' + unit + '<br/>' + svg + '</body></html>');
	doc.close();
}
