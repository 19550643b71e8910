// Stand-in for the scheduling server's module interface: a module executes one request.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

public interface datasqillProgram {

	datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;

	/**
	 * Gives the request's own variables, as FmVariableManager takes them.
	 */
	default List<Variable> getVariableManager(datasqillTransformationRequest request) {
		return request.getVariables();
	}
}
