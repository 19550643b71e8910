// Stand-in for the module API's variable manager: keeps its own copy of a request's variables
// and renders FreeMarker templates over them.
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FmVariableManager {
	private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();

	public FmVariableManager(List<Variable> requestVariables) {
		if (requestVariables != null) {
			for (Variable variable : requestVariables) addVariable(variable);
		}
	}

	public Variable findVariable(String name) {
		return variables.get(name);
	}

	/** Adds the variable, replacing one of the same name. */
	public void addVariable(Variable variable) {
		variables.put(variable.getVariableName(), variable);
	}

	/** Renders the text as a template whose data model holds every variable's value by its name. */
	public String processTemplate(String text) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();
		for (Variable variable : variables.values()) model.put(variable.getVariableName(), variable.getVariableValue());
		StringWriter out = new StringWriter();
		new Template("Template", text, new Configuration(Configuration.VERSION_2_3_34)).process(model, out);
		return out.toString();
	}
}
