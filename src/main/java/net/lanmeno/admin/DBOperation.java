package net.lanmeno.admin;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import net.lanmeno.util.Resources;

public class DBOperation {

	private Logger logger;
	/**
	 * Set by getDBConnection() and closed by closeDBConnection(); it refers to the most recently
	 * opened connection.
	 */
	private Connection c;
	private SfAdmin admin = new SfAdmin();
	Properties prop;

	public DBOperation() throws Exception {
		logger = Logger.getLogger(getClass().getName());
		prop = SfAdmin.defaultConnection();
	}

	public Properties getRuntimeOptions() throws Exception {
		Properties p;
		try {
			File runtimeFile = new File("/opt/galroto/teamforge/runtime/conf/runtime-options.conf");
			p = Resources.loadProperties(new FileInputStream(runtimeFile));
			logger.fine("Runtime Options: " + p.toString());
		} catch (Exception e) {
			// Failures are logged and rethrown unchanged, so callers never continue without
			// options.
			logger.severe("Exception occured while getting runtime options. Message: " + e.getMessage());
			logger.fine("Exception occured while getting runtime options. " + e);
			throw e;
		}
		return p;
	}

	public Connection getDBConnection() throws Exception {
		try {
			Properties p = getRuntimeOptions();
			Class.forName("org.postgresql.Driver");
			this.c = DriverManager.getConnection(
					"jdbc:postgresql://" + p.getProperty("DATABASE_HOST") + ":" + p.getProperty("DATABASE_PORT") + "/"
							+ p.getProperty("DATABASE_NAME"),
					p.getProperty("DATABASE_USERNAME"),
					SfAdmin.deObfuscate(prop, p.getProperty("DATABASE_PASSWORD")));
			logger.fine("Opened database successfully");
		} catch (Exception e) {
			logger.severe("Exception occured while getting DB Connection. Message: " + e.getMessage());
			logger.fine("Exception occured while getting DB Connection. " + e);
			throw e;
		}
		return c;
	}

	public ArrayList getLocalUser() throws Exception {
		ArrayList localUserList = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try {

			// Opens c; the finally block closes it even when the query throws, and the exception
			// is rethrown after logging.
			getDBConnection();
			stmt = c.createStatement();
			// 't' is PostgreSQL's text form of boolean true; an empty list means no local users.
			rs = stmt.executeQuery("select username from sfuser where is_local_user='t';");
			while (rs.next()) {
				String username = rs.getString("username");
				localUserList.add(username);
			}
		} catch (Exception e) {
			logger.severe("Exception occured while getting local users. Message: " + e.getMessage());
			logger.fine("Exception occured while getting local users. " + e);
			throw e;
		} finally {
			if (rs != null) {
				if (rs.isClosed() != true) {
					rs.close();
				}
			}
			if (stmt != null) {
				if (stmt.isClosed() != true) {
					stmt.close();
				}
			}
			closeDBConnection();
		}
		return localUserList;
	}

	/**
	 * Unlike the other methods, errors are logged and swallowed, so null means either no matching
	 * audit row or a failure.
	 */
	public String getUserLastModifedDate(String username) throws Exception {
		String userLastModifedDate = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {

			getDBConnection();
			// Joins the user to its audit entries and keeps only changes of status to Active.
			// Newest first with limit 1 gives at most one row, and the database formats the date
			// as weekday, month, day, 24-hour time, zone and year.
			PreparedStatement pstmt = c.prepareStatement(
					"select to_char(ae.date_created, 'Dy Mon DD HH24:MI:SS TZ YYYY') as userLastModifedDate from audit_entry ae, audit_change ac, sfuser sf where sf.id= ae.object_id and ae.id=ac.audit_entry_id and sf.username=?"
							+ " and ac.property_name='status' and ac.new_value='Active' order by ae.date_created desc limit 1;");
			// Kept in stmt so the shared finally block closes it.
			stmt = pstmt;
			pstmt.setString(1, username);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				userLastModifedDate = rs.getString("userLastModifedDate");
			}
		} catch (Exception e) {
			logger.severe("Exception occured while getting local users. Message: " + e.getMessage());
			logger.fine("Exception occured while getting local users. " + e);
			userLastModifedDate = null;
		} finally {
			if (rs != null) {
				if (rs.isClosed() != true) {
					rs.close();
				}
			}
			if (stmt != null) {
				if (stmt.isClosed() != true) {
					stmt.close();
				}
			}
			closeDBConnection();
		}
		return userLastModifedDate;
	}

	public void clearAuthenticatedLDAPCache() throws Exception {
		Statement stmt = null;
		try {

			getDBConnection();
			stmt = c.createStatement();
			// No other filter applies, so every row with this name is deleted.
			String sql = "delete from integration_data_value where name = 'authenticated.ldap';";
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			logger.severe("Exception occured while clearing LDAP cache. Message: " + e.getMessage());
			logger.fine("Exception occured while clearing LDAP cache. " + e);
			throw e;
		} finally {
			if (stmt != null) {
				if (stmt.isClosed() != true) {
					stmt.close();
				}
			}
			closeDBConnection();
		}
	}

	/**
	 * Does nothing when no connection was opened or it is already closed, so every finally block
	 * can call it unconditionally.
	 */
	public void closeDBConnection() throws Exception {
		if (c != null) {
			if (c.isClosed() != true) {
				c.close();
			}
		}
	}
}
