/*
 * Holds one SQL trigger of a table as loadDBTrigger returns it: name, code, event, event type and
 * firing order, with plain getters and setters that check nothing.
 */
package de.velvonia.metaengine.schema;

/**
 * One SQL trigger of a table.
 */
public class DBTrigger {

	private String _triggerName;
	private String _trigger_code;
	private String _event;
	private String _event_type;
	/**
	 * An int, so a trigger whose order is never set reads as 0.
	 */
	private int _order;

	public String getTriggerName() {
		return _triggerName;
	}

	public void setTriggerName(String triggerName) {
		_triggerName = triggerName;
	}

	public String getTrigger_code() {
		return _trigger_code;
	}

	public void setTrigger_code(String trigger_code) {
		_trigger_code = trigger_code;
	}

	public String getEvent() {
		return _event;
	}

	public void setEvent(String event) {
		_event = event;
	}

	public String getEvent_type() {
		return _event_type;
	}

	public void setEvent_type(String event_type) {
		_event_type = event_type;
	}

	public int getOrder() {
		return _order;
	}

	public void setOrder(int order) {
		_order = order;
	}
}
