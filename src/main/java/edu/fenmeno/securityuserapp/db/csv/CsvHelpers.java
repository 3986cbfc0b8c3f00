/*
 * Reads and writes tab-separated table files and converts their rows to and from the app's record
 * objects. A table file starts with a header line whose first cell begins with "#". Rows that
 * start with "#" and blank rows are not treated as data. Callers pass the static lock that belongs
 * to the table, so reads of one file share its read lock and writeAllLines takes the write lock to
 * overwrite the file. Each get* converter turns a row into an object, and each get*CsvLine method
 * builds a row with the same column order.
 */
package edu.fenmeno.securityuserapp.db.csv;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.Resource;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.db.objects.UserInGroupLink;
import edu.fenmeno.securityuserapp.db.objects.UserSession;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CsvHelpers
{
	/**
	 * The getDate, getDateStr and row-builder methods all use this one pattern, so a written date
	 * reads back to the millisecond. An empty cell stands for a null date.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * There is one lock per table file. The locks are static so every CsvHelpers instance
	 * coordinates on the same file. The helper methods do not check that the lock passed in
	 * matches the path.
	 */
	public static ReadWriteLock sLockGroups = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockPermissions = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockResources = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockUsers = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockUserSessions = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockUsersInGroups = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockApps = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockSuperAdmins = new ReentrantReadWriteLock();
	public static ReadWriteLock sLockLdapServiceUsers = new ReentrantReadWriteLock();
	
	/**
	 * Finds the column index by header name and then delegates to the index-based overload. It
	 * returns null when the file has no "#" header line. It throws IllegalArgumentException when
	 * no header cell equals colName exactly, including case.
	 */
	public List<String[]> getCsvLine(String csvPath, String colName, String valueToMatch, boolean isMatchCase, ReadWriteLock lock) throws IOException
	{
		String[] headerLine = getCsvHeaderLine(csvPath, lock);
		if(headerLine == null)
		{
			return null;
		}
		
		int colNum = getColNumFromName(headerLine, colName);
		if(colNum == -1)
		{
			throw new IllegalArgumentException("Could not match column name \"" + colName + "\" in csv " + csvPath);
		}
		
		return getCsvLine(csvPath, colNum, valueToMatch, isMatchCase, lock);
	}
	
	/**
	 * Scans every data row and compares the cell at colNum. "*" matches every row. A row too short
	 * to have that cell reads as "", so it matches only "" or "*". Example: with colNum 1, "bob"
	 * and isMatchCase false, the row {"3","Bob"} matches. The result is never null; it is empty
	 * when nothing matches.
	 */
	public List<String[]> getCsvLine(String csvPath, int colNum, String valueToMatch, boolean isMatchCase, ReadWriteLock lock) throws IOException
	{
		lock.readLock().lock();
		
		List<String[]> matchingLines = new ArrayList<String[]>();
		
		try(CSVReader csvReader = new CSVReader(new FileReader(csvPath), '\t'))
		{
			String[] line = null;
			
			while((line = csvReader.readNext()) != null)
			{
				// Blank lines come back as rows with no cells or one whitespace-only cell, and
				// those rows are skipped.
				if(line.length != 0 && !(line.length == 1 && line[0].trim().length() == 0))
				{
					// The header and commented rows start with "#" and are not data.
					if(!line[0].startsWith("#"))
					{
						String value = getCol(line, colNum);
						
						if(valueToMatch.equals("*") ||
									(isMatchCase && value.equals(valueToMatch)) ||
									(!isMatchCase && value.equalsIgnoreCase(valueToMatch)))
						{
							matchingLines.add(line);
						}
					}
				}
			}
		}
		finally
		{
			// Releasing the lock in finally means a missing or unreadable file cannot leave the
			// read lock held, which would block writers to this table forever.
			lock.readLock().unlock();
		}
		
		return matchingLines;
	}
	
	/**
	 * Reads only the first line. It returns null when the file is empty or the first cell does not
	 * start with "#". Otherwise it strips every "#" from that cell, so "#id" becomes "id".
	 */
	public String[] getCsvHeaderLine(String csvPath, ReadWriteLock lock) throws IOException
	{
		String[] headers = new String[0];
		
		lock.readLock().lock();
		
		try(CSVReader csvReader = new CSVReader(new FileReader(csvPath), '\t'))
		{
			headers = csvReader.readNext();
			
			if(headers != null && headers[0].startsWith("#"))
			{
				// Without this step the first column name would stay "#id", and getColNumFromName
				// could never match it.
				headers[0] = headers[0].replaceAll("#", "");
			}
			else
			{
				return null;
			}
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return headers;
	}
	
	/**
	 * A linear search where the first exact, case-sensitive match wins, so duplicate names resolve
	 * to the leftmost column. It returns -1 for a null or empty header or when nothing matches.
	 */
	public int getColNumFromName(String[] headers, String colName)
	{
		if(headers == null || headers.length == 0)
		{
			return -1;
		}
		
		for(int i = 0; i < headers.length; i++)
		{
			if(colName.equals(headers[i]))
			{
				return i;
			}
		}
		
		return -1;
	}
		
	/**
	 * Reads the whole file under the read lock. Any filtering happens afterwards on the in-memory
	 * list only. When filtering, the header is removed too because it starts with "#". Unlike
	 * getCsvLine, a single cell that holds only spaces is kept.
	 */
	public List<String[]> readAllLines(String csvPath, boolean isRemoveBlanksAndHeaders, ReadWriteLock lock) throws IOException
	{
		List<String[]> lines = new ArrayList<String[]>();
		
		lock.readLock().lock();
		
		try(CSVReader csvReader = new CSVReader(new FileReader(csvPath), '\t'))
		{
			lines = csvReader.readAll();
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if(isRemoveBlanksAndHeaders)
		{
			// Walks backwards so that remove(i) never shifts rows that have not been checked yet.
			for (int i = lines.size() - 1; i >= 0; i--)
			{
				if(lines.get(i).length == 0 ||
						(lines.get(i).length == 1 && lines.get(i)[0].length() == 0) ||
						lines.get(i)[0].startsWith("#"))
				{
					lines.remove(i);
				}
			}
		}
		
		return lines;
	}
	
	/**
	 * Replaces the whole file with lines. The write lock waits until no reader holds this table's
	 * read lock. The caller must put the "#" header first, or getCsvHeaderLine will return null
	 * for the file afterwards.
	 */
	public void writeAllLines(String csvPath, List<String[]> lines, ReadWriteLock lock) throws IOException
	{
		lock.writeLock().lock();
		
		try
		{
			CSVWriter csvWriter = new CSVWriter(new FileWriter(csvPath), '\t');
			csvWriter.writeAll(lines);
			csvWriter.close();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public String emptyIfNull(String s)
	{
		return s == null ? "" : s;
	}
	
	/**
	 * Missing trailing cells read as "" instead of throwing. Example: a row with 3 cells and
	 * colNum 5 gives "".
	 */
	private String getCol(String[] row, int colNum)
	{
		return row.length <= colNum ? "" : row[colNum];
	}
	
	/**
	 * An empty or null cell becomes null, which mirrors getDateStr.
	 */
	public Date getDate(String s) throws ParseException
	{
		return (s == null || s.length() == 0) ? null : mDateFormat.parse(s);
	}
	
	public String getDateStr(Date date)
	{
		return date == null ? "" : mDateFormat.format(date);
	}
	
	/**
	 * Indexes the cells directly, so the row needs at least 8 cells. Cells 3 and 4 are true only
	 * when they read "true", ignoring case.
	 */
	public App getApp(String[] csvLine)
	{
		return new App(Integer.parseInt(csvLine[0]), csvLine[1], csvLine[2],
				Boolean.parseBoolean(csvLine[3]), Boolean.parseBoolean(csvLine[4]),
				Integer.parseInt(csvLine[5]), Integer.parseInt(csvLine[6]), csvLine[7]);
	}
	
	/**
	 * The column order must stay in step with getUser. Null strings and null dates are written as
	 * "".
	 */
	public String[] getUserCsvLine(User user)
	{
		return new String[]{ user.id + "", emptyIfNull(user.username),
				emptyIfNull(user.nameLast),
				emptyIfNull(user.nameFirst),
				emptyIfNull(user.email),
				emptyIfNull(user.phone),
				emptyIfNull(user.isLdapUser + ""),
				emptyIfNull(user.isAllowedToLogin + ""),
				emptyIfNull(user.personId),
				emptyIfNull(user.employeeId),
				emptyIfNull(user.racfId),
				user.created == null ? "" : mDateFormat.format(user.created),
				user.lastLogin == null ? "" : mDateFormat.format(user.lastLogin),
				emptyIfNull(user.passwordSaltIfLocal),
				emptyIfNull(user.passwordHashIfLocal) };
	}
	
	/**
	 * Reads the columns in the order getUserCsvLine writes them, with i stepping through them. In
	 * a short row the missing fields become "", false or null dates. The id cell must hold an
	 * integer, or a NumberFormatException is thrown.
	 */
	public User getUser(String[] csvLine) throws ParseException
	{
		int i = 0;
		int id = Integer.valueOf(getCol(csvLine, i++));
		String username = getCol(csvLine, i++);
		String nameLast = getCol(csvLine, i++);
		String nameFirst = getCol(csvLine, i++);
		String email = getCol(csvLine, i++);
		String phone = getCol(csvLine, i++);
		boolean isLdapUser = "true".equalsIgnoreCase(getCol(csvLine, i++));
		boolean isAllowedToLogin = "true".equalsIgnoreCase(getCol(csvLine, i++));
		String personId = getCol(csvLine, i++);
		String employeeId = getCol(csvLine, i++);
		String racfId = getCol(csvLine, i++);
		Date created = getDate(getCol(csvLine, i++));
		Date lastLogin = getDate(getCol(csvLine, i++));
		String passSaltIfLocal = getCol(csvLine, i++);
		String passHashIfLocal = getCol(csvLine, i++);
		
		User user = new User(id, username, nameLast, nameFirst, email, phone, isLdapUser, isAllowedToLogin,
				personId, employeeId, racfId, created, lastLogin, passSaltIfLocal, passHashIfLocal);
		return user;
	}
	
	/**
	 * Expects four columns: username, token, issued and expires, in the order
	 * getUserSessionCsvLine writes them. A missing date reads as null.
	 */
	public UserSession getUserSession(String[] csvLine) throws ParseException
	{
		int i = 0;
		String username = getCol(csvLine, i++);
		String token = getCol(csvLine, i++);
		Date issued = getDate(getCol(csvLine, i++));
		Date expires = getDate(getCol(csvLine, i++));
		
		return new UserSession(username, token, issued, expires);
	}
	
	public String[] getUserSessionCsvLine(UserSession userSession)
	{
		String[] vals = new String[] {
				emptyIfNull(userSession.username),
				emptyIfNull(userSession.token),
				userSession.issued == null ? "" : mDateFormat.format(userSession.issued),
				userSession.expires == null ? "" : mDateFormat.format(userSession.expires) };
		return vals;
	}
	
	/**
	 * The id and ownerUserId cells must parse as integers. An empty created cell gives a null
	 * date.
	 */
	public Group getGroup(String[] csvLine) throws ParseException
	{
		int i = 0;
		int id = Integer.parseInt(getCol(csvLine, i++));
		String groupName = getCol(csvLine, i++);
		int ownerUserId = Integer.parseInt(getCol(csvLine, i++));
		Date created = getDate(getCol(csvLine, i++));
		return new Group(id, groupName, ownerUserId, created);
	}
	
	/**
	 * Expects two cells, the group id and then the user id, in the order getUserInGroupCsvLine
	 * writes them.
	 */
	public UserInGroupLink getUserInGroup(String[] csvLine)
	{
		UserInGroupLink userInGroup = new UserInGroupLink();
		userInGroup.groupId = Integer.parseInt(csvLine[0]);
		userInGroup.userId = Integer.parseInt(csvLine[1]);
		return userInGroup;
	}
	
	public String[] getUserInGroupCsvLine(UserInGroupLink link)
	{
		return new String[]{ link.groupId + "", link.userId + ""};
	}
	
	public String[] getGroupCsvLine(Group group)
	{
		return new String[]{ group.id + "", emptyIfNull(group.groupName),
				group.ownerUserId + "", getDateStr(group.created)
		};
	}
	
	/**
	 * Reads five cells by direct index, in the order getResourceCsvLine writes them.
	 */
	public Resource getResource(String[] cols)
	{
		Resource res = new Resource();
		res.id = Integer.parseInt(cols[0]);
		res.type = cols[1];
		res.key = cols[2];
		res.description = cols[3];
		res.ownerUserId = Integer.parseInt(cols[4]);
		return res;
	}
	
	public String[] getResourceCsvLine(Resource resource)
	{
		return new String[]{ resource.id + "", resource.type, resource.key,
				resource.description, resource.ownerUserId + ""};
	}
	
	/**
	 * Needs seven cells. Each flag is true only for "true", ignoring case.
	 */
	public Permission getPermission(String[] cols)
	{
		Permission perm = new Permission();
		perm.resourceId = Integer.parseInt(cols[0]);
		perm.userOrGroupId = Integer.parseInt(cols[1]);
		perm.isUser = "true".equalsIgnoreCase(cols[2]);
		perm.isReadAuthority = "true".equalsIgnoreCase(cols[3]);
		perm.isWriteAuthority = "true".equalsIgnoreCase(cols[4]);
		perm.isExecuteAuthority = "true".equalsIgnoreCase(cols[5]);
		// Actions share one cell joined by ";". An empty cell gives no actions.
		perm.actions = cols[6].length() == 0 ? new String[0] : cols[6].split(";");
		return perm;
	}
	
	/**
	 * Mirrors getPermission, and its last cell holds the actions joined by ";".
	 */
	public String[] getPermissionCsvLine(Permission perm)
	{
		return new String[]{ perm.resourceId + "", perm.userOrGroupId + "", perm.isUser + "",
				perm.isReadAuthority + "", perm.isWriteAuthority + "",
				perm.isExecuteAuthority + "", toDelimitedString(perm.actions, ';')};
	}
	
	/**
	 * Appends the delimiter after every value and then drops the final one. Example:
	 * {"read","write"} gives "read;write;" and then "read;write". A null or empty array gives "".
	 */
	private String toDelimitedString(String[] vals, char delimiter)
	{
		if(vals == null || vals.length == 0)
		{
			return "";
		}
		
		StringBuilder s = new StringBuilder();
		for(String val : vals)
		{
			s.append(val).append(delimiter);
		}
		
		if(vals.length > 0)
		{
			if(s.charAt(s.length() - 1) == delimiter)
			{
				s.deleteCharAt(s.length() - 1);
			}
		}
		
		return s.toString();
	}
}
