/*
 * Runs a datasqill check module that executes a SELECT against one source database and compares
 * its result with an expected value, polling until it matches or the attempts run out. execute
 * reads the query and attributes from the request, picks the source database from the action's
 * sources or an attribute, opens a proxy connection and hands everything to runCheck. runCheck
 * either only validates the statement, when the command is not "Run", or runs the poll loop and
 * builds text in two buffers that printOutput writes to standard output. The counters and timing
 * fields are shared state: runCheck sets them and execute then turns the non-zero ones into
 * statistics on the response.
 */
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class implements a datasqill module that polls a query until its result matches an expected value.
 *
 */
public class DsModCheck implements datasqillProgram {
	  /**
	   * Counters and buffers live on the instance, so they carry values from runCheck back to
	   * execute; the counters are reset at the start of each attempt and reflect only the last
	   * one.
	   */
	  private String actionName;
	  private long memoryUsage = 0;
	  private long startTime;
	  private long overallTime;
	  private long readTime = 0;
	  private long writeTime = 0;
	  private long convertTime = 0;
	  private long numMatched = 0;
	  private long numMissing = 0;
	  private long numSurplus = 0;
	  /**
	   * Each divider unit is 21 dashes; a full divider has one unit for the RESULT column plus one
	   * per query column.
	   */
	  private String dividerItem = "---------------------";
	  private String dividerLine = dividerItem;
	  /**
	   * Gets one width per column on every attempt and is never cleared, so row formatting, which
	   * reads the first entries, uses the widths found on the first attempt.
	   */
	  private ArrayList<Integer> cellSizes = new ArrayList<Integer>();
	  private StringBuffer mainOutputSection = new StringBuffer("");
	  private StringBuffer tableOutputSection = new StringBuffer("");

	  /**
	   * Prints output
	   * 
	   */
	  private void printOutput() {
		  // Prints the whole main section but caps the table at 2500 characters, or 10000 when the
		  // last attempt did not match. A table of 12000 characters after a mismatch prints its
		  // first 10000 plus "..". The test uses outputSize+1, so a table of exactly 2501
		  // characters still prints whole.
		  int outputSize = 2500;
		  System.out.println(mainOutputSection.toString());
		  if (numMissing > 0 ) {
			  outputSize = 10000;
		  }
		  if (tableOutputSection.toString().length() > outputSize+1) {
			  System.out.print(tableOutputSection.toString().substring(0,outputSize)+"..");
		  } else {
			  System.out.println(tableOutputSection.toString());	
		  }
		  
	  }
	  
	  /**
	   * Does check
	   * 
	   * @param request is the request from the datasqill server
	   * @param response is the answer to fill
	   * @param dbConSourceDb is the database connection to execute the check from
	   * @param selectQuery is the select query
	   * @param sourceSchema is the schema of the sources
	   * @param expectedResult is expected result
	   * @param pollTimes is polling times
	   * @param pollingInterval is polling interval
	   * @param dieNoMatch indicates if check should die when no match
	   * @param isRun set to true to run the check or false to only validate the statement
	   * @return response
	   * @throws Exception
	   */
	  private datasqillTransformationAnswer runCheck(	datasqillTransformationRequest request, 
			  											datasqillTransformationAnswer response, 
			  											DsProxyConnection dbConSourceDb, 
			  											String selectQuery, String sourceSchema,
			                                            String expectedResult,
			                                            Long pollTimes, 
			                                            Long pollingInterval,
			                                            char dieNoMatch,
			                                            boolean isRun) throws Exception {
		    int i = 0, j, cnt = 1;
		    boolean matched = false;
		    PreparedStatement selectStatement;
		    ResultSet selectResultSet;
		    ResultSetMetaData selectResultSetMetadata;
		    int selectNumCols = 0, cellSize;
		    
		    
		    startTime = System.nanoTime();
		    
		    // Wraps both the query and the expected value in the "Template" variable: "schema" is
		    // set to the source schema, and "attribute" is set first to the query and then to the
		    // expected value before each processTemplate call. Without a Template variable the
		    // check stops with -1000.
		    if (selectQuery != null || expectedResult != null)  {
		    	FmVariableManager variableManager = new FmVariableManager(getVariableManager(request));
		    	Variable wrapper = variableManager.findVariable("Template");
	    		if (wrapper == null) {
					response.setErrorCode(-1000L);
					response.setErrorMessage("No valid template defined");
					return response;
	    		}
    		  	variableManager.addVariable(new Variable("schema", "String", sourceSchema));
    		  	variableManager.addVariable(new Variable("attribute", "String", selectQuery));
    			selectQuery=variableManager.processTemplate(wrapper.getVariableValue().toString());
    			variableManager.addVariable(new Variable("attribute", "String", expectedResult));
    			expectedResult=variableManager.processTemplate(wrapper.getVariableValue().toString());
			}
		    
		    // Do only Validate
		    if (!isRun) {
		    	// Hive doesn't support validation
		    	if (dbConSourceDb.getUrl().startsWith("jdbc:hive2:")) {
		  		  response.setResultingStatement(selectQuery);
		  		  datasqillDBValidate.markSourcesAsValidateUnknown(request, response);
		    	// Validate statement
		    	} else if (datasqillDBValidate.validateSQLStatement(dbConSourceDb, response, selectQuery)) {
		  		  datasqillDBValidate.setStatementDependency(dbConSourceDb, response, selectQuery);
		    	}
		    // Execute module
		    } else {
	    	  
		        // First row of output with job name and start time
			    mainOutputSection.append(actionName+" "+LocalDateTime.now().format(DateTimeFormatter.ofPattern("kk:mm:ss dd.MM.yyyy"))+"\n");
				mainOutputSection.append("Compare result to "+expectedResult+", poll "+pollTimes+" times with interval of "+pollingInterval+" Sec\n");	    	  
				mainOutputSection.append('\n');
		    	  
				Map <Long,ArrayList<String> > selectTbl = new HashMap<Long,ArrayList<String> >();
				
				// cnt starts at 1, so the loop makes at most pollTimes attempts; with pollTimes of
				// 0 or less no query runs, matched stays false and the row table stays empty.
				while (!matched && (cnt <= pollTimes)) {
					
					numMatched = 0;
					numMissing = 0;
					mainOutputSection.append("Attempt# "+String.valueOf(cnt)+"\n");
					
					// Outside Hive, committing before each attempt ends any open transaction, so
					// each query runs in a new one.
					if (!dbConSourceDb.getUrl().startsWith("jdbc:hive2:")) {
						dbConSourceDb.commit();
					}
					
					selectStatement = dbConSourceDb.prepareStatement(selectQuery);
					selectResultSet = selectStatement.executeQuery();
					selectResultSetMetadata = selectResultSet.getMetaData();
					// Getting number of columns
					selectNumCols = selectResultSetMetadata.getColumnCount();
					// A query with no columns ends the check with -100500 before any comparison.
					if (selectNumCols == 0) {
						selectResultSet.close();
						selectStatement.close();
						response.setErrorCode(-100500L);
						response.setErrorMessage("Specified select query returns no columns");
						return response;
					}
					// Building divider
					dividerLine = dividerItem;
					for ( j = 1; j <= selectNumCols; j++) {
						dividerLine = dividerLine + dividerItem; 
					}
					
					// Print header
					tableOutputSection.append(dividerLine + "\n");
					tableOutputSection.append(String.format("%-11s", "RESULT") + " | ");
					for (j = 1; j <= selectNumCols; j++) {
						// Use the display size of the column, at most 18
						if (selectResultSetMetadata.getColumnDisplaySize(j) != 0) {
							cellSize = Math.min(selectResultSetMetadata.getColumnDisplaySize(j),18);
						} else {
							cellSize = 18;
						}
						cellSizes.add(Integer.valueOf(cellSize));
						tableOutputSection.append(String.format("%-" + String.valueOf(cellSizes.get(j - 1)) + "s",selectResultSetMetadata.getColumnName(j).toUpperCase()) + " | ");
					}
					tableOutputSection.append('\n');
					tableOutputSection.append(dividerLine + "\n");								
					
					// Read result rows
					i = 0;
					selectTbl.clear();
					// Rows are keyed 1..i in order of reading, and SQL NULLs are stored as the
					// text "NULL" so they can be printed and compared.
					while (selectResultSet.next()) {
						i++;
						List<String> selectRow = new ArrayList<String>();
						for (j = 1; j <= selectNumCols; j++) {
							if (selectResultSet.getString(j) != null ) {
								selectRow.add(selectResultSet.getString(j));
							} else {
								selectRow.add("NULL");
							}
						}
						selectTbl.put(Long.valueOf(i),(ArrayList<String>) selectRow);
					}
					selectResultSet.close();
					selectStatement.close();
					
					// Compare result with expected value: single row uses its first column, otherwise the row count
					String refData = expectedResult;
					String selectData;
					// A single row is compared by its first column, no rows count as "0", and
					// several rows are compared by their count. With expected "3", three rows
					// match and so does one row whose first column is "3". The comparison is exact
					// text, so "3.0" does not match "3".
					if (i == 1) {
						selectData =  selectTbl.entrySet().iterator().next().getValue().get(0);
					} else if (i == 0) {
						selectData = "0";
					} else {
						selectData = String.valueOf(selectTbl.size());
						mainOutputSection.append("Query returned multiple rows, using number of rows for comparison \n");
					}
					if (refData.equals(selectData)) {
						mainOutputSection.append("Received "+selectData+" expected "+refData+"\n");
						numMatched++;
					} else {
						mainOutputSection.append("Received "+selectData+" expected "+refData+"\n");
						numMissing++;
					}
					// Sleeps only between attempts, not after the last one: pollTimes 3 with
					// interval 60 waits at most twice, 120 seconds in total.
					if (numMatched > 0 ) {
						matched = true;
					} else if (cnt != pollTimes) {
						mainOutputSection.append("Going to retry in "+pollingInterval+" Sec\n\n");
						TimeUnit.SECONDS.sleep(pollingInterval);
					}
					cnt++;
				}
				
				// ok/nok information
				if (!matched && (dieNoMatch == 'Y')) {
					response.setErrorCode(-100500L);
					response.setErrorMessage("Result not matched after "+pollTimes+" attempts");
					return response;
				}
								
				// Rows from the last attempt are printed labelled "nok" here and "ok" in the
				// matched branch. Exactly one of numMatched and numMissing is 1 after an attempt
				// and numSurplus is not incremented here, so rowsProcessed is 1 once any attempt
				// ran.
				if (!matched) {	
				    String strSelect = "";
					for (Map.Entry<Long, ArrayList<String>> mapEntry : selectTbl.entrySet()) {
						  List<String> referenceRow = mapEntry.getValue();
						  for (j = 0; j < selectNumCols; j++) {
							  // Pads each value to its column width; longer values are not cut, so
							  // rows can be wider than the header.
							  String colSelect = String.format("%-" + String.valueOf(cellSizes.get(j)) + "s",referenceRow.get(j));
							  strSelect = strSelect + colSelect + " | ";
						  }
						  tableOutputSection.append(String.format("%-11s","nok") + " | " + strSelect + "\n");
						  strSelect = "";
					}
					printOutput();
					response.setRowsProcessed(Long.valueOf(numMatched + numMissing + numSurplus));
				} else {
					String strSelect = "";
					for (Map.Entry<Long, ArrayList<String>> mapEntry : selectTbl.entrySet()) {
						  List<String> referenceRow = mapEntry.getValue();
						  for (j = 0; j < selectNumCols; j++) {
							  String colSelect = String.format("%-" + String.valueOf(cellSizes.get(j)) + "s",referenceRow.get(j));
							  strSelect = strSelect + colSelect + " | ";
						  }
						  tableOutputSection.append(String.format("%-11s","ok") + " | " + strSelect + "\n");
						  strSelect = "";
					}
					printOutput();
					response.setRowsProcessed(Long.valueOf(numMatched + numMissing + numSurplus));
				}
		    }
		  return response;
	}

    /**
     * This method is the entry point for datasqill calls. It executes the computation request send by the datasqill server. 
     * 
     * @return a datasqillTransformationAnswer instance
     */
    public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception {
	  DsProxyConnection dbConSourceDb = null;
	  
	  // overallTime starts from the same clock reading and is turned into the elapsed nanoseconds
	  // near the end.
	  this.actionName=request.getAction().getActionName();
	  startTime = System.nanoTime();
	  overallTime = startTime;
 	  // The response starts with error code 0 and the fixed module name; later steps only
 	  // overwrite the error fields or add statistics.
 	  datasqillTransformationAnswer response=new datasqillTransformationAnswer(request.getRequestId(), 0L, "Check Module", null, 0L, null, -1L, null, null);
 	  
      // Strips trailing semicolons and whitespace: "select count(*) from t;\n" becomes "select
      // count(*) from t".
      String selectQuery=request.getAction().getAction().replaceAll("[; \r\n\t]*$","");
      // Defaults: expected result "0", one attempt, 60 seconds between attempts, and no error on
      // mismatch.
      String expectedResult=request.getAction().getAttributesString("Expected Result", "0");
      Long pollTimes=request.getAction().getAttributesNumber("Poll Times", 1L);
      Long pollingInterval=request.getAction().getAttributesNumber("Polling Interval", 60L);
      char dieNoMatch=request.getAction().getAttributesChar("Die if no match", 'N');
      
      if (selectQuery == null) {
  		response.setErrorCode(-100001L);
  		response.setErrorMessage("Specify test query");
  		return response;
      }
      
	  Long sourceDatabaseID = null;
	  String sourceSchema = null;
  	  // Only sources of object type 1 count; the schema comes from the last of them, and all of
  	  // them must share one server id or the module stops with -102.
  	  List<ObjectDs> sourceList=request.getAction().getSources();
  	  if (sourceList !=null) {
  		  for(ObjectDs obj:sourceList) {
  			      if (obj.getSqtsObjectTypeId() == 1) {
  			    	  sourceSchema = obj.getObjectOwner();
  				      if (sourceDatabaseID == null) {
  				    	  sourceDatabaseID = obj.getServerId();
  				      } else if (!sourceDatabaseID.equals(obj.getServerId())) {
  					 		response.setErrorCode(-102L);
  							response.setErrorMessage("Sources in different databases are not supported");
  							return response;					  
  				      }
  			      }
  		 }
  	  }
  	  // The "Source Database ID" attribute overrides the id taken from the sources, which only
  	  // serves as its default.
  	  sourceDatabaseID=request.getAction().getAttributesNumber("Source Database ID", sourceDatabaseID);
  	   
	  if (sourceDatabaseID == null) {
			response.setErrorCode(-103L);
			response.setErrorMessage("No source database found");
			return response;
	  }	
	  // When no connection is returned, runCheck is skipped and the response carries only the
	  // statistics added below.
	  dbConSourceDb = DsProxyConnection.createConnection(sourceDatabaseID);
	  if (dbConSourceDb != null) {
		  // Any exception from runCheck becomes error -104 with its message, and the stack trace
		  // is put into the resulting statement field.
		  try {
		      response = runCheck(request, response,dbConSourceDb,selectQuery,sourceSchema,expectedResult,pollTimes,pollingInterval,dieNoMatch,("Run".equals(request.getCommand())));
		  } catch(Exception ex) {
			  response.setErrorCode(-104L);
			  response.setErrorMessage(ex.getMessage());
			  response.setResultingStatement(Arrays.toString(ex.getStackTrace()));
		  }
	  }
	  // Only non-zero values become statistics: matched, surplus and missing counts are reported
	  // as rows_upd_versioned, rows_upd_ignored and rows_upd_non_versioned, and module_duration is
	  // in nanoseconds.
	  List<datasqillStatistic> statList=response.getStatistics();
	  if (statList == null) statList=new ArrayList<datasqillStatistic>();
	  long hostId=request.getAction().getExecutingHostId();
	  overallTime = System.nanoTime() - overallTime;
	  if (memoryUsage != 0) statList.add(new datasqillStatistic(hostId, "java_memory", Long.valueOf(memoryUsage)));
	  if (writeTime != 0) statList.add(new datasqillStatistic(hostId, "write_duration", Long.valueOf(writeTime)));
	  if (convertTime != 0) statList.add(new datasqillStatistic(hostId, "convert_duration", Long.valueOf(convertTime)));
	  if (readTime != 0) statList.add(new datasqillStatistic(hostId, "read_duration", Long.valueOf(readTime)));
	  if (numMatched != 0) statList.add(new datasqillStatistic(hostId, "rows_upd_versioned", Long.valueOf(numMatched)));
	  if (numSurplus != 0) statList.add(new datasqillStatistic(hostId, "rows_upd_ignored", Long.valueOf(numSurplus)));
	  if (numMissing != 0) statList.add(new datasqillStatistic(hostId, "rows_upd_non_versioned", Long.valueOf(numMissing)));
	  if (overallTime != 0) statList.add(new datasqillStatistic(hostId, "module_duration", Long.valueOf(overallTime)));
	  if (! statList.isEmpty()) response.setStatistics(statList);
	  return (response);
    }
    
    /**
     * main method as entry point
     * 
     * @param args are arguments send to the started process
     */
    public static void main(String[] args) {
    	// Hands a new module instance to datasqillProgramStart.init together with the process
    	// arguments.
    	datasqillProgramStart.init(args, new DsModCheck());
    }
}
