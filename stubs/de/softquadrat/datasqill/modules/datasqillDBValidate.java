// Stand-in for the module API's statement validation: the database checks a statement without
// running it, and JSqlParser finds the tables it reads.
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class datasqillDBValidate {

	/**
	 * Prepares the statement and reads its result metadata. On an error the answer gets -101 and the
	 * database's message.
	 */
	public static boolean validateSQLStatement(DsProxyConnection connection, datasqillTransformationAnswer answer, String sql) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.getMetaData();
			return true;
		} catch (SQLException ex) {
			answer.setErrorCode(-101L);
			answer.setErrorMessage(ex.getMessage());
			return false;
		}
	}

	/** Records the tables the statement reads as its dependencies. */
	public static void setStatementDependency(DsProxyConnection connection, datasqillTransformationAnswer answer, String sql) throws Exception {
		List<ObjectDs> dependencies = new ArrayList<ObjectDs>();
		for (String table : TablesNamesFinder.findTables(sql)) {
			int dot = table.lastIndexOf('.');
			dependencies.add(new ObjectDs(1, dot < 0 ? null : table.substring(0, dot), table.substring(dot + 1), connection.getServerId(), true));
		}
		answer.dependencies = dependencies;
	}

	/** Records the request's sources as dependencies that were not validated. */
	public static void markSourcesAsValidateUnknown(datasqillTransformationRequest request, datasqillTransformationAnswer answer) {
		List<ObjectDs> dependencies = new ArrayList<ObjectDs>();
		if (request.getAction().getSources() != null) {
			for (ObjectDs source : request.getAction().getSources()) {
				dependencies.add(new ObjectDs(source.getSqtsObjectTypeId(), source.getObjectOwner(), source.getObjectName(), source.getServerId(), false));
			}
		}
		answer.dependencies = dependencies;
	}
}
