// Stand-in for the connection proxy: opens a JDBC connection for a server id from a settings file,
// the properties file named by the system property dsproxy.properties (default: dsproxy.properties),
// with the keys <id>.url, <id>.user and <id>.password.
package de.datasqill.dsproxy;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DsProxyConnection {
	private final Long serverId;
	private final String url;
	private final Connection connection;

	private DsProxyConnection(Long serverId, String url, Connection connection) {
		this.serverId = serverId;
		this.url = url;
		this.connection = connection;
	}

	public static DsProxyConnection createConnection(Long serverId) throws IOException, SQLException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(System.getProperty("dsproxy.properties", "dsproxy.properties")))) {
			settings.load(in);
		}
		String url = settings.getProperty(serverId + ".url");
		if (url == null) throw new SQLException("No connection settings for server id " + serverId);
		Connection connection = DriverManager.getConnection(url, settings.getProperty(serverId + ".user"), settings.getProperty(serverId + ".password"));
		// The module commits itself.
		connection.setAutoCommit(false);
		return new DsProxyConnection(serverId, url, connection);
	}

	public Long getServerId() { return serverId; }
	public String getUrl() { return url; }

	public void commit() throws SQLException {
		connection.commit();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}
}
