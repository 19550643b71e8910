// Stand-in for a database object that an action reads: a source of a request, or a table
// that statement validation found.
package de.softquadrat.datasqill.entity.validate;

public class ObjectDs {
	private long sqtsObjectTypeId;
	private String objectOwner;
	private String objectName;
	private Long serverId;
	/** false when the object was recorded without validating the statement. */
	private Boolean validated;

	public ObjectDs(long sqtsObjectTypeId, String objectOwner, String objectName, Long serverId, Boolean validated) {
		this.sqtsObjectTypeId = sqtsObjectTypeId;
		this.objectOwner = objectOwner;
		this.objectName = objectName;
		this.serverId = serverId;
		this.validated = validated;
	}

	public long getSqtsObjectTypeId() { return sqtsObjectTypeId; }
	public String getObjectOwner() { return objectOwner; }
	public String getObjectName() { return objectName; }
	public Long getServerId() { return serverId; }
}
