// Stand-in for the action of a request: its name, SQL text, attributes and sources.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.util.List;
import java.util.Map;

public class datasqillAction {
	private String actionName;
	private String action;
	private Map<String, String> attributes = Map.of();
	private List<ObjectDs> sources;
	private long executingHostId;

	public String getActionName() { return actionName; }
	public String getAction() { return action; }
	public List<ObjectDs> getSources() { return sources; }
	public long getExecutingHostId() { return executingHostId; }

	public String getAttributesString(String name, String defaultValue) {
		return attributes.getOrDefault(name, defaultValue);
	}

	public Long getAttributesNumber(String name, Long defaultValue) {
		String value = attributes.get(name);
		return value == null ? defaultValue : Long.valueOf(value);
	}

	public char getAttributesChar(String name, char defaultValue) {
		String value = attributes.get(name);
		return value == null ? defaultValue : value.charAt(0);
	}
}
