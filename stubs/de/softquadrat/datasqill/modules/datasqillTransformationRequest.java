// Stand-in for the scheduling server's request to a module, read from JSON.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public class datasqillTransformationRequest {
	private Long requestId;
	private String command;
	private datasqillAction action;
	private List<Variable> variables;

	public Long getRequestId() { return requestId; }
	public String getCommand() { return command; }
	public datasqillAction getAction() { return action; }
	public List<Variable> getVariables() { return variables; }
}
