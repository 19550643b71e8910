// Stand-in for one statistic of a module's answer.
package de.softquadrat.datasqill.modules;

public class datasqillStatistic {
	private long hostId;
	private String name;
	private Long value;

	public datasqillStatistic(long hostId, String name, Long value) {
		this.hostId = hostId;
		this.name = name;
		this.value = value;
	}
}
