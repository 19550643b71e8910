// Stand-in for a named, typed variable of a request.
package de.softquadrat.datasqill.entity.variable;

public class Variable {
	private String variableName;
	private String variableType;
	private Object variableValue;

	public Variable(String variableName, String variableType, Object variableValue) {
		this.variableName = variableName;
		this.variableType = variableType;
		this.variableValue = variableValue;
	}

	public String getVariableName() { return variableName; }
	public Object getVariableValue() { return variableValue; }
}
