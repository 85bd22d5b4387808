package de.velvonia;

import java.util.HashMap;
import java.util.Map;

/**
 * The catalog calls of the server, by the key that the manager asks for.
 */
final class APIDictionary {

	/**
	 * Filled once in the constructor and never changed after.
	 */
	private final Map<String, APICall> _calls = new HashMap<String, APICall>();

	APIDictionary() {
		_calls.put("VIEWS", new APICall("ViewInfo"));
		_calls.put("TABLEFIELDS", new APICall("Fields"));
		_calls.put("INDEXES", new APICall("Indices"));
		_calls.put("FIELDCURRENTSELECTIVITY", new APICall("FieldCurrentSelectivity"));
		_calls.put("FIELDCALCSELECTIVITY", new APICall("FieldCalcedSelectivity"));
	}

	APICall getAPICall(String key) {
		// A key not put in the constructor gives null.
		return _calls.get(key);
	}
}
