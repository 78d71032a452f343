/*
 * Fixed string and integer values for other code to compare against or write out, with no state or
 * behaviour. They are compile-time constants, so code in other classes holds its own copy, and
 * changing a value here needs those classes recompiled too.
 */
package com.mitaren.general;

/**
 * Contains the application-wide constants.
 */
public class Constants
{
	public static final String GALAXY_NONE = "None";

	public static final String ERROR = "ERROR";

	/**
	 * These are upper-case strings, and String.equals is case-sensitive, so a lower-case "yes"
	 * read from input will not match.
	 */
	public static final String NO = "NO";
	public static final String YES = "YES";
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_BYTE = 3;

	public static final String MATCHED_BY_MS2 = "MATCHED_BY_MS2";
	public static final String ANNOTATED_BY_MS2 = "ANNOTATED_BY_MS2";

	public static final String MODIFICATION_POSITION_NTERM = "N-TERM";
	public static final String MODIFICATION_POSITION_CTERM = "C-TERM";

	/**
	 * The position codes are strings rather than ints, so compare them with equals instead of
	 * parsing them as numbers.
	 */
	public static final String MODIFICATION_POSITION_CODE_NTERM = "-10";
	public static final String MODIFICATION_POSITION_CODE_CTERM = "-1";
	public static final String MODIFICATION_POSITION_CODE_UNKNOWN = "-99";

	public static final String CLASSIFICATION_PRIMARY = "Primary";
	public static final String CLASSIFICATION_INDISTINGUISHABLE = "Indistinguishable";
	public static final String CLASSIFICATION_SECONDARY = "Secondary";

	public static final String INFERENCE_INFERRED = "Inferred";
	public static final String INFERENCE_NOTEVIDENCED = "Not evidenced";
	/**
	 * A lone question mark is a regex metacharacter, so it must be quoted before being passed to
	 * split or replaceAll.
	 */
	public static final String INFERENCE_UNKNOWN = "?";

	public static final String FILE_TYPE_SINGLE = "single";
	public static final String FILE_TYPE_SET = "fileSet";

	public static final String QUANTIFICATION_MODE_LABELING = "labeling";

	public static final String SOURCE_NAME_SUFFIX_FOR_LABEL = "SAMPLE_LABEL_";

	public static final String SM_MODE_MAX = "max";

	public static final String TRY_ALL_SECONDARY = "TRY_ALL_SECONDARY";
	public static final String TRY_WORST_SECONDARY = "TRY_WORST_SECONDARY";
}
