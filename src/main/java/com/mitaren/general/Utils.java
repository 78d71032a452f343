package com.mitaren.general;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General utility methods shared by all the tools.
 */
public class Utils
{
	/**
	 * Returns the value that follows "-name" in the command line arguments.
	 * @param required when true, an absent parameter throws an exception; otherwise "" is returned
	 */
	public static String getCmdParameter(String[] args, String name, boolean required)
	{
		// The loop stops one short of the end because every name needs a following value, so a
		// trailing "-name" with nothing after it counts as absent.
		for(int i = 0;i < args.length - 1;i ++)
		{
			// The first match wins; a repeated name's later values are ignored.
			if(args[i].equals("-" + name))
				return args[i + 1];
		}
		if(required)
			throw new RuntimeException("The required parameter -" + name + " is missing");
		return "";
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * Runs the command (split on white space, no shell) and waits for it to end.
	 * @param workingDir the folder to run in, or null for the current one
	 * @param failOnError when true, an exit code other than 0 throws an exception holding the program's output
	 * @param timeoutSeconds the longest wait, or -1 to wait until the program ends
	 * @return the program's output
	 */
	public static String execCommand(String command, String workingDir, boolean failOnError, int timeoutSeconds) throws IOException, InterruptedException
	{
		// Quotes are not honoured: "echo 'a b'" becomes the three arguments echo, 'a and b'.
		ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
		if(workingDir != null)
			builder.directory(new File(workingDir));
		// Standard error is merged into the same output, so failures show the program's messages
		// too.
		builder.redirectErrorStream(true);
		File outputFile = File.createTempFile("command", ".txt");
		outputFile.deleteOnExit();
		// With a file, a chatty program cannot block on a full pipe while nobody reads it during
		// the wait.
		builder.redirectOutput(outputFile); // the output is read once the program has ended, so that the timed wait starts at once
		Process process = builder.start();
		if(timeoutSeconds < 0)
			process.waitFor();
		else if(!process.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS))
		{
			process.destroy();
			// The program is asked to stop, but the output it wrote so far is not returned.
			throw new RuntimeException("Command timed out: " + command);
		}
		// Read only after the program has ended, so the file is complete.
		String output = file2String(new FileInputStream(outputFile));
		if(failOnError && process.exitValue() != 0)
			throw new RuntimeException("Command [" + command + "] failed with exit code " + process.exitValue() + ":\n" + output);
		return output;
	}

	/**
	 * Replaces each $NAME or ${NAME} by the value of that environment variable.
	 */
	public static String replaceEnvironmentVariables(String text)
	{
		// The braced form comes first so that "${NAME}" consumes its braces; \w+ is greedy, so
		// "$HOMEdir" names HOMEdir, not HOME.
		Matcher matcher = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)").matcher(text);
		StringBuffer result = new StringBuffer();
		while(matcher.find())
		{
			String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			String value = System.getenv(name);
			// An unset variable stops the whole replacement rather than leaving the text as it
			// was.
			if(value == null)
				throw new RuntimeException("The environment variable " + name + " is not set");
			// Quoting keeps a '$' or '\' in the value literal instead of reading it as a group
			// reference.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public static void makeOutputFolderStructure(String dir)
	{
		if(dir != null)
			new File(dir).mkdirs();
	}

	/**
	 * Returns each element followed by the separator, the last one too.
	 */
	public static String listToString(List<?> list, String separator)
	{
		// An empty list gives "", and [a, b] with "," gives "a,b,".
		StringBuilder result = new StringBuilder();
		for(Object item : list)
			result.append(item).append(separator);
		return result.toString();
	}

	/**
	 * Returns each value followed by a comma.
	 */
	public static String doubleArray2CSVString(double[] values)
	{
		StringBuilder result = new StringBuilder();
		for(double value : values)
			result.append(value).append(",");
		return result.toString();
	}

	/**
	 * Every line, the last one too, ends with "\n" whatever the input's line endings; the stream
	 * is closed and read in the platform's default charset.
	 */
	public static String file2String(InputStream stream) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try
		{
			StringBuilder result = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null)
				result.append(line).append("\n");
			return result.toString();
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Writes the text to a new temporary file and returns its path.
	 */
	public static String string2file(String text) throws IOException
	{
		return writeDataFile(text, "", true);
	}

	public static String getStackTraceString(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Turns Galaxy's escapes (__ob__ for [, __lt__ for <, ...) and the words SLASH, PIPE and DOLLAR back into their characters.
	 */
	public static String unescapeGalaxyString(String value)
	{
		String[][] escapes = {{"__ob__", "["}, {"__cb__", "]"}, {"__oc__", "{"}, {"__cc__", "}"}, {"__lt__", "<"}, {"__gt__", ">"},
				{"__sq__", "'"}, {"__dq__", "\""}, {"__at__", "@"}, {"__pd__", "#"}, {"__cn__", "\n"},
				{"SLASH", "\\"}, {"PIPE", "|"}, {"DOLLAR", "$"}};
		// The words are replaced anywhere in the text, so ".*SLASHsDOLLAR" becomes ".*\s$".
		for(String[] escape : escapes)
			value = value.replace(escape[0], escape[1]);
		return value;
	}

	/**
	 * Returns the source sequence in lower case but for the part that the product sequence covers, in upper case.
	 */
	public static String mergeSubSequence(String product, String source)
	{
		// The product must occur in the source; the first occurrence is the one kept in upper
		// case, e.g. "TLM" in "abTLMcd" gives "abTLMcd" with the ends lowered.
		int start = source.indexOf(product);
		// The product is kept as given, not upper-cased, so it must already be in the wanted case.
		return source.substring(0, start).toLowerCase() + product + source.substring(start + product.length()).toLowerCase();
	}

	/**
	 * Writes the values to a temporary data file, one a line, and returns its path.
	 * @param deleteOnExit when true, the file is removed when the program ends
	 */
	public static String printArray(double[] values, String prefix, boolean deleteOnExit) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for(double value : values)
			text.append(value).append("\n");
		return writeDataFile(text.toString(), prefix, deleteOnExit);
	}

	/**
	 * Writes the matrix to a temporary data file, one row a line, and returns its path.
	 * @param deleteOnExit when true, the file is removed when the program ends
	 */
	public static String printMatrix(double[][] matrix, String prefix, boolean deleteOnExit) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for(double[] row : matrix)
		{
			// Values are separated and followed by a space, so each line ends with " " before
			// "\n".
			for(double value : row)
				text.append(value).append(" ");
			text.append("\n");
		}
		return writeDataFile(text.toString(), prefix, deleteOnExit);
	}

	/**
	 * Writes the matrix to a temporary data file, one row a line, and returns its path.
	 * @param deleteOnExit when true, the file is removed when the program ends
	 */
	public static String printMatrix(byte[][] matrix, String prefix, boolean deleteOnExit) throws IOException
	{
		// Widening keeps each byte's signed value, so -50 is written as -50.0.
		double[][] values = new double[matrix.length][];
		for(int i = 0;i < matrix.length;i ++)
		{
			values[i] = new double[matrix[i].length];
			for(int j = 0;j < matrix[i].length;j ++)
				values[i][j] = matrix[i][j];
		}
		return printMatrix(values, prefix, deleteOnExit);
	}

	/**
	 * Writes the lists as the columns of a temporary data file and returns its path.
	 * @param deleteOnExit when true, the file is removed when the program ends
	 * @param skipNaN when true, the rows holding a NaN are left out
	 */
	@SafeVarargs
	public static String printLists(String prefix, boolean deleteOnExit, boolean skipNaN, List<Double>... columns) throws IOException
	{
		StringBuilder text = new StringBuilder();
		// The row count comes from the first column: at least one column must be given, and every
		// other column needs at least as many values.
		for(int i = 0;i < columns[0].size();i ++)
		{
			StringBuilder row = new StringBuilder();
			boolean hasNaN = false;
			for(List<Double> column : columns)
			{
				// A single NaN in any column marks the whole row.
				hasNaN |= Double.isNaN(column.get(i));
				row.append(column.get(i)).append(" ");
			}
			if(!(skipNaN && hasNaN))
				text.append(row).append("\n");
		}
		return writeDataFile(text.toString(), prefix, deleteOnExit);
	}

	private static String writeDataFile(String text, String prefix, boolean deleteOnExit) throws IOException
	{
		// The "_data" suffix keeps the prefix at the five characters or more that createTempFile
		// needs even when the given prefix is "".
		File file = File.createTempFile(prefix + "_data", ".txt");
		if(deleteOnExit)
			file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		try
		{
			writer.write(text);
		}
		finally
		{
			writer.close();
		}
		return file.getAbsolutePath();
	}

	public static boolean allZerosOrNaN(double[] values)
	{
		for(double value : values)
		{
			// -0.0 equals 0 and counts as zero; an empty array gives true.
			if(value != 0 && !Double.isNaN(value))
				return false;
		}
		return true;
	}

	/**
	 * Calls the getter with the given name on the object and returns its result.
	 */
	public static Object getFieldValueByName(Object object, String getterName) throws Exception
	{
		// Only a public method without parameters is found; an exception thrown by the getter
		// arrives wrapped in an InvocationTargetException.
		return object.getClass().getMethod(getterName).invoke(object);
	}

	/**
	 * Returns for each value of the map the list of its keys.
	 */
	public static Map<String, List<String>> invertMap(Map<String, String> map)
	{
		// A HashMap, so neither the values nor the order of the keys in each list follow the
		// input's order.
		Map<String, List<String>> inverted = new HashMap<String, List<String>>();
		for(Map.Entry<String, String> entry : map.entrySet())
		{
			List<String> keys = inverted.get(entry.getValue());
			if(keys == null)
			{
				keys = new ArrayList<String>();
				inverted.put(entry.getValue(), keys);
			}
			keys.add(entry.getKey());
		}
		return inverted;
	}

	/**
	 * Returns the distinct values of the map as a list: the first value of each text (String.valueOf).
	 */
	public static List<?> mapValuesToUniqueListOfObjects(Map<?, ?> map)
	{
		Map<String, Object> unique = new LinkedHashMap<String, Object>();
		for(Object value : map.values())
			unique.putIfAbsent(String.valueOf(value), value);
		return new ArrayList<Object>(unique.values());
	}
}
