// Stand-in for a module's answer to the scheduling server, printed as JSON.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.util.List;

public class datasqillTransformationAnswer {
	private Long requestId;
	private Long errorCode;
	private String moduleName;
	private String errorMessage;
	private Long rowsProcessed;
	private String resultingStatement;
	private Long rowsRejected;
	/** The objects the statement reads, as statement validation records them. */
	List<ObjectDs> dependencies;
	private List<datasqillStatistic> statistics;

	public datasqillTransformationAnswer(Long requestId, Long errorCode, String moduleName, String errorMessage,
			Long rowsProcessed, String resultingStatement, Long rowsRejected, List<ObjectDs> dependencies,
			List<datasqillStatistic> statistics) {
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.moduleName = moduleName;
		this.errorMessage = errorMessage;
		this.rowsProcessed = rowsProcessed;
		this.resultingStatement = resultingStatement;
		this.rowsRejected = rowsRejected;
		this.dependencies = dependencies;
		this.statistics = statistics;
	}

	public void setErrorCode(Long errorCode) { this.errorCode = errorCode; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public void setResultingStatement(String resultingStatement) { this.resultingStatement = resultingStatement; }
	public void setRowsProcessed(Long rowsProcessed) { this.rowsProcessed = rowsProcessed; }
	public List<datasqillStatistic> getStatistics() { return statistics; }
	public void setStatistics(List<datasqillStatistic> statistics) { this.statistics = statistics; }
}
