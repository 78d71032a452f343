package com.mitaren.general;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Evaluates JavaScript expressions over named values.
 */
public class JavaScriptEngine
{
	/**
	 * Returns the value of the expression, with each mapping's name bound to its value.
	 */
	public static Object evalScript(String expression, ObjectNameMapping[] mappings) throws Exception
	{
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
		Bindings bindings = engine.createBindings();
		for(ObjectNameMapping mapping : mappings)
			bindings.put(mapping.name, mapping.value);
		return engine.eval(expression, bindings);
	}

	public static class ObjectNameMapping
	{
		private Object value;
		private String name;

		public ObjectNameMapping(Object value, String name)
		{
			this.value = value;
			this.name = name;
		}
	}
}
